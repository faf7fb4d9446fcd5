/*
 * Calls ndkGameDestroy when run; onDestroy queues it onto the view's GL thread.
 */
package com.torvono;

final class GameDestroyRunnable implements Runnable {

	GameDestroyRunnable(EngineGLSurfaceView view) {
		surfaceView = view;
	}

	@Override
	public final void run() {
		EngineGLSurfaceView.ndkGameDestroy();
	}

	private EngineGLSurfaceView surfaceView;
}
