/*
 * Stand-in for the Aspire ad SDK's As, which this project cannot get: only the members that
 * TorvoNoEngineActivity.toStart() calls. It shows no ad; each call logs one line.
 */
package com.aspire;

import android.content.Context;
import android.util.Log;

public class As {

	private static final String TAG = "As";

	public static As getInit(Context context) {
		Log.i(TAG, "getInit " + context);
		return new As();
	}

	public void get(Context context, String appId, int type) {
		Log.i(TAG, "get " + context + " " + appId + " " + type);
	}
}
