/*
 * Stand-in for the Feiwo cover-screen ad SDK's CoverAdComponent, which this project cannot get:
 * only the members that TorvoNoEngineActivity.toStart() calls. It shows no ad; each call logs one
 * line.
 */
package com.feiwoone.coverscreen;

import android.content.Context;
import android.util.Log;

public class CoverAdComponent {

	private static final String TAG = "CoverAdComponent";

	public static void init(Context context, String appKey) {
		Log.i(TAG, "init " + context + " " + appKey);
	}

	public static void showAd(Context context) {
		Log.i(TAG, "showAd " + context);
	}
}
