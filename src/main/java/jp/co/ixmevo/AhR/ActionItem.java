/*
 * Holds one item for a QuickAction popup: an optional icon and an optional title, each left null
 * when unused.
 */
package jp.co.ixmevo.AhR;

import android.graphics.drawable.Drawable;

/**
 * QuickAction に並べる項目（アイコンとタイトル、どちらか片方でもよい）
 */
public class ActionItem {
	private Drawable icon;
	private String title;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
