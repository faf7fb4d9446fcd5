/*
 * Bridges GLSurfaceView's render thread to the native core. Surface creation runs ndkGameInit,
 * size changes run ndkGameResize, and each frame runs ndkGameRender unless the renderer is paused.
 * setPaused, called from the UI side, gates frame rendering here and also tells the core its pause
 * state. When a frame reports false, the activity is finished on the UI thread.
 */
package com.torvono;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*--------------------------------------------------------------------------------------------------
 * Renderer for the OpenGL view
 *------------------------------------------------------------------------------------------------*/

class EngineGLRenderer implements GLSurfaceView.Renderer {

	private boolean paused = false;

	/*---------------------------------------------------------------------------------------------
	 * Native functions
	 *--------------------------------------------------------------------------------------------*/

	private static native void ndkGameInit();
	private static native void ndkGameResize(int width, int height);
	private static native void ndkGameSetPaused(int state);
	private static native boolean ndkGameRender();

	/*---------------------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------------------*/

	public final void setPaused(boolean paused) {
		// Kept locally so onDrawFrame can skip rendering without a native call; the core receives
		// the same state as 1 for paused and 0 for running.
		this.paused = paused;
		if (this.paused) {
			ndkGameSetPaused(1);
		} else {
			ndkGameSetPaused(0);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!paused) {
			if (!ndkGameRender()) {
                if (TorvoNoEngineActivity.instance != null) {
                    // finish() is posted to the UI thread because onDrawFrame runs on the GL
                    // thread.
                    TorvoNoEngineActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because onDestroy may clear instance between posting
                            // and running; clearing it here also means later false frames post
                            // nothing.
                            if (TorvoNoEngineActivity.instance != null) {
                                TorvoNoEngineActivity.instance.finish();
                                TorvoNoEngineActivity.instance = null;
                            }
                        }
                    });
                }
            }
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		ndkGameResize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// GLSurfaceView calls this again whenever it recreates the surface and its GL context, so
		// ndkGameInit can run more than once.
		ndkGameInit();
	}
}
