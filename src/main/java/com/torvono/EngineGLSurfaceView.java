/*
 * Hosts the engine's GL rendering and turns touch input into native pointer events. The
 * constructor hands the core its APK path and save directory, then installs an EngineGLRenderer,
 * which starts the render thread. Pause requests pass straight through to that renderer. Each
 * touch is reported per pointer, with its pointer ID, raw view coordinates truncated to int, and a
 * type code: 1 for press, 2 for release, 3 for motion.
 */
package com.torvono;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/*--------------------------------------------------------------------------------------------------
 * Surface view
 *------------------------------------------------------------------------------------------------*/

class EngineGLSurfaceView extends GLSurfaceView {

    /*---------------------------------------------------------------------------------------------
     * Native functions
     *--------------------------------------------------------------------------------------------*/

    private static native void ndkGameSetSaveDirPath(String configPath);
    private static native void ndkGameSetAPKPath(String apkPath);
    private static native void ndkGameNotifyPointerEvent(int pointerId, int x, int y, int eventType);
    static native void ndkGameDestroy();

	/*---------------------------------------------------------------------------------------------
	 * Variables
	 *--------------------------------------------------------------------------------------------*/

	private EngineGLRenderer renderer;
	private boolean ready;

	TorvoNoEngineActivity activity;

	/*---------------------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------------------*/

	public EngineGLSurfaceView(Context context) {
		super(context);

		// The context must be a TorvoNoEngineActivity; any other Context throws
		// ClassCastException.
		activity = (TorvoNoEngineActivity)context;

		// false asks GLSurfaceView for a configuration without a depth buffer.
		setEGLConfigChooser(false);

		try {
			String packageName = context.getPackageName();
			String apkPath = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
			ndkGameSetAPKPath(apkPath);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the core receives an empty APK path rather than none at
			// all.
			ndkGameSetAPKPath("");
		}

		// Both paths are set before setRenderer below, so the core has them before the GL thread
		// starts and ndkGameInit runs.
		ndkGameSetSaveDirPath(context.getFilesDir().getAbsolutePath());
		
		renderer = new EngineGLRenderer();
		this.setRenderer(renderer);

		ready = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Low-profile mode dims the system bars; the flag exists only from Honeycomb on, so
			// older releases skip it.
			this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	public final void setPaused(boolean paused) {
		renderer.setPaused(paused);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

        // handle event
        int action = event.getAction();

        int actionType = action & MotionEvent.ACTION_MASK;
        // For POINTER_DOWN and POINTER_UP, the upper bits give the index of the changed pointer;
        // for example, action 0x0105 gives type 5, POINTER_DOWN, and index 1.
        int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        // Motion sends the latest position of every pointer, not only the one that moved.
        if (actionType == MotionEvent.ACTION_MOVE ||  actionType == MotionEvent.ACTION_OUTSIDE) {
            int count = event.getPointerCount();

            // when idle wait till all input is processed
            if (!ready) {
                // process history
                int h = event.getHistorySize();
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < count; j++) {
                        int id = event.getPointerId(j);
                        int x = (int)event.getHistoricalX(j, i);
                        int y = (int)event.getHistoricalY(j, i);
                        ndkGameNotifyPointerEvent(id, x, y, 3);
                    }
                }
            }

            // process current
            for (int i = 0; i < count; i++) {
                ndkGameNotifyPointerEvent(event.getPointerId(i), (int)event.getX(i), (int)event.getY(i), 3);
            }

            // we are idle
            try {
                // Holding the UI thread for 32 ms per motion event limits how often the core is
                // fed positions; moves arriving meanwhile are batched into the next event.
                Thread.sleep(32);
            } catch (InterruptedException e1) {  }
            
            return true;
        } else if (actionType == MotionEvent.ACTION_DOWN) {
	    // For DOWN the reported pointer is the one at index 0; UP and CANCEL end every pointer left.
	    ndkGameNotifyPointerEvent(event.getPointerId(0), (int)event.getX(0), (int)event.getY(0), 1);
        } else if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
            // The pointer ID, not the index, identifies the touch to the core, so a finger keeps
            // its identity as other fingers lift.
            ndkGameNotifyPointerEvent(event.getPointerId(index), (int)event.getX(index), (int)event.getY(index), 1);
        } else if (actionType == MotionEvent.ACTION_CANCEL || actionType == MotionEvent.ACTION_UP) {
	    for (int i = 0; i < event.getPointerCount(); i++)
	        ndkGameNotifyPointerEvent(event.getPointerId(i), (int)event.getX(i), (int)event.getY(i), 2);
        } else if (actionType == MotionEvent.ACTION_POINTER_UP) {
            // Only the lifted pointer is released; the others stay down until their own UP or the
            // final UP.
            ndkGameNotifyPointerEvent(event.getPointerId(index), (int)event.getX(index), (int)event.getY(index), 2);
	}

	// Every event is consumed, so the view keeps receiving the rest of each gesture.
	return true;
	}
}
