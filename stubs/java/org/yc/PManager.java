/*
 * Stand-in for the YC ad SDK's PManager, which this project cannot get: only the members that
 * TorvoNoEngineActivity.toStart() calls. It shows no ad; each call logs one line.
 */
package org.yc;

import android.content.Context;
import android.util.Log;

public class PManager {

	private static final String TAG = "PManager";

	public static PManager getInstance(Context context) {
		Log.i(TAG, "getInstance " + context);
		return new PManager();
	}

	public void setYId(Context context, String appId) {
		Log.i(TAG, "setYId " + context + " " + appId);
	}

	public void getMessage(Context context, boolean show) {
		Log.i(TAG, "getMessage " + context + " " + show);
	}
}
