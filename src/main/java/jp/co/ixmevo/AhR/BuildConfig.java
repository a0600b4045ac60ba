package jp.co.ixmevo.AhR;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
