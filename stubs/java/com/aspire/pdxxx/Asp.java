/*
 * Stand-in for the Aspire ad SDK's Asp, which this project cannot get: only the members that
 * TorvoNoEngineActivity.toStart() calls. It shows no ad; each call logs one line.
 */
package com.aspire.pdxxx;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Asp {

	private static final String TAG = "Asp";

	public static Asp getIs(Context context, String appId) {
		Log.i(TAG, "getIs " + context + " " + appId);
		return new Asp();
	}

	public void setActivity(Activity activity) {
		Log.i(TAG, "setActivity " + activity);
	}

	public void load(Context context) {
		Log.i(TAG, "load " + context);
	}

	public void show(Context context) {
		Log.i(TAG, "show " + context);
	}
}
