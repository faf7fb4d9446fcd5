/*
 * Hosts the game in an EngineGLSurfaceView with a separate audio thread and links the Android
 * lifecycle to the native core. In updatePauseState, window focus and the paused flag together
 * decide whether audio and rendering run. Back presses go to the core first. The static instance,
 * set in onCreate and cleared in onDestroy or when the renderer ends the game, lets the static URL
 * helpers reach a live activity.
 */
package com.torvono;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.aspire.As;
import com.aspire.pdxxx.Asp;
import com.feiwoone.coverscreen.CoverAdComponent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.yc.PManager;

/*--------------------------------------------------------------------------------------------------
 * Native interface
 *------------------------------------------------------------------------------------------------*/

public class TorvoNoEngineActivity extends Activity {

	/*---------------------------------------------------------------------------------------------
	 * Native functions
	 *--------------------------------------------------------------------------------------------*/

	private static native boolean ndkGameOnBackPressed();
	private static native void ndkGameSetAppClassLoader(Object clsLoader);
	public static native void ndkGameSetFreeRAMInMb(int value);

	/*---------------------------------------------------------------------------------------------
	 * Variables
	 *--------------------------------------------------------------------------------------------*/

	private AudioTrackThread audioThread;
	private Thread audioRunner;

	private EngineGLSurfaceView glView;

	private boolean hasFocus;
	public boolean paused;

	public static TorvoNoEngineActivity instance = null;

	static {
		// Loads the library when the class initializes, before any native method of this class
		// or of the classes it creates is called.
		System.loadLibrary("_death_worm_ndk_na");
	}

	/*---------------------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------------------*/

	public final void updatePauseState() {
		// Audio and rendering resume only with focus and no pause; any other combination pauses
		// both.
		if (hasFocus && !paused) {
			audioThread.setPaused(false);
			glView.setPaused(false);
		} else {
			audioThread.setPaused(true);
			glView.setPaused(true);
		}
	}

	@Override
	public void onBackPressed() {
		// The core returns true when it handled the press, and only otherwise does the default
		// behavior finish the activity; while paused, the press is dropped entirely.
		if (!paused && !ndkGameOnBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		hasFocus = true;
		paused = false;
		
		super.onCreate(savedInstanceState);
		
		instance = this;
		
                ndkGameSetAppClassLoader(TorvoNoEngineActivity.class.getClassLoader());

		// create and run the audio track runner
		audioThread = new AudioTrackThread();
		audioRunner = new Thread(audioThread);
		// The audio thread starts playing at once; onDestroy stops it.
		audioRunner.start();
		
		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// and the notification bar
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
						
		// create the gl view
		glView = new EngineGLSurfaceView(this);					
		// requestWindowFeature and the fullscreen flags come before this call because window
		// features must be requested before content is set.
		setContentView(glView);

		// toStart initializes the imported PManager, CoverAdComponent and Asp components with this
		// activity and fixed id strings.
		toStart();		
		
		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	    activityManager.getMemoryInfo(memoryInfo);
		// availMem is in bytes; dividing by 1048576 gives whole MB, so 805306368 bytes reports
		// 768.
		ndkGameSetFreeRAMInMb( (int) (memoryInfo.availMem / 1048576L));
	}

	@Override
	protected void onDestroy() {
		// instance is cleared first so that a finish the renderer has already posted finds no
		// activity and does nothing.
		instance = null;
		audioThread.stop();
		glView.activity = null;
		// Native teardown is queued to run on the GL thread, where the core's rendering calls run,
		// instead of here on the UI thread.
		glView.queueEvent(new GameDestroyRunnable(glView));
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GLSurfaceView must be told of pause and resume so it pauses and restarts its render
		// thread along with the activity.
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);  
		this.hasFocus = hasFocus;
		// Every focus change re-evaluates the combined pause state for audio and rendering.
		updatePauseState();
	}

	public void toStart()
	{
		PManager pManager = PManager.getInstance(this);
		pManager.setYId(this, "YOUR_YC_APP_ID");
		pManager.getMessage(this, true);
		CoverAdComponent.init(this, "YOUR_FEIWO_APP_KEY");
		CoverAdComponent.showAd(this);
		Asp asp = Asp.getIs(this, "YOUR_ASPIRE_APP_ID");
		asp.setActivity(this);
		asp.load(this);
		asp.show(this);
		As.getInit(this).get(this, "YOUR_ASPIRE_APP_ID", 2);
	}

    /**
     * Reads at most min(maxSize, data.length) bytes, one at a time, and returns how many were
     * stored; for example, maxSize 100, a 64-byte array and a 200-byte response give 64. Any
     * failure, including a bad URL or null data, returns 0, the same result as an empty response.
     */
    public static int android_get_data_from_url(String url, byte[] data, int maxSize) {
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            InputStream is = conn.getInputStream();
            // Closing bis closes the connection's stream, and with it its socket or file, whether
            // the read ends or fails.
            try (BufferedInputStream bis = new BufferedInputStream(is)) {
                int result = 0;
                int limit = Math.min(maxSize, data.length);

                while (result < limit) {
                    int i = bis.read();
                    
                    if (i == -1) {
                        break;
                    } else {
                        data[result++] = (byte)i;
                    }
                }

                return result;
            }
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Needs instance to be set, which holds only between onCreate and onDestroy; the view intent
     * lets the system choose the app that handles the URL.
     */
    public static void android_open_url(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        instance.startActivity(intent);
    }

}
