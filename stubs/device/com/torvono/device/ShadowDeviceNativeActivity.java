/*
 * Stands in for the device's NativeActivity loader, which Robolectric lacks: onCreate sets up the
 * window and content view as NativeActivity does, then runs Activity's own onCreate, skipping only
 * the platform's dex class-loader lookup and its native code loading (TorvoNoEngineNativeActivity's
 * static block loads the library). Nothing else of NativeActivity changes.
 */
package com.torvono.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowDeviceNativeActivity extends ShadowActivity {

	@RealObject
	private NativeActivity nativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) throws ClassNotFoundException {
		ReflectionHelpers.setField(nativeActivity, "mIMM", nativeActivity.getSystemService(InputMethodManager.class));
		Window window = nativeActivity.getWindow();
		window.takeSurface(nativeActivity);
		window.takeInputQueue(nativeActivity);
		window.setFormat(PixelFormat.RGB_565);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View contentView = (View) ReflectionHelpers.callConstructor(
				Class.forName("android.app.NativeActivity$NativeContentView"),
				ClassParameter.from(Context.class, nativeActivity));
		ReflectionHelpers.setField(contentView, "mActivity", nativeActivity);
		ReflectionHelpers.setField(nativeActivity, "mNativeContentView", contentView);
		nativeActivity.setContentView(contentView);
		contentView.requestFocus();
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(nativeActivity);
		reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {

		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
