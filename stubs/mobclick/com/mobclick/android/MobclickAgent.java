package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's MobclickAgent: the two calls the app makes, recording nothing.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
