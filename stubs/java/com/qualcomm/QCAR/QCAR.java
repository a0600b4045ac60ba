// Stand-in for the Vuforia (QCAR) AR SDK's Java entry point: a plain device/SDK stand-in with
// the members the viewer calls. init() runs its steps one call at a time up to 100 percent.
package com.qualcomm.QCAR;

import android.app.Activity;

public class QCAR {
	private static final int STEP = 25;
	private static volatile int progress = 0;

	public static void setInitParameters(Activity activity, int flags) {
	}

	public static int init() {
		if (progress < 100) {
			progress += STEP;
		}
		return progress;
	}

	public static boolean isInitialized() {
		return progress >= 100;
	}

	public static void deinit() {
		progress = 0;
	}

	public static void onPause() {
	}

	public static void onResume() {
	}
}
