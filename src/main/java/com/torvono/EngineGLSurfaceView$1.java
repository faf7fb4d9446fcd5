package com.torvono;

/**
 * onDestroy queues this on the GL thread, so ndkGameDestroy runs there.
 */
final class EngineGLSurfaceView$1 implements Runnable {

	EngineGLSurfaceView$1(EngineGLSurfaceView view) {
		surfaceView = view;
	}

	@Override
	public final void run() {
		EngineGLSurfaceView.ndkGameDestroy();
	}

	private EngineGLSurfaceView surfaceView;
}
