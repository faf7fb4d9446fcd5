/*
 * Runs the game through NativeActivity, where native code owns the window. Java supplies what the
 * core needs from the platform: the APK and save paths, free memory, whether the device passes
 * isXperiaPlay, and whether its keypad is shown. It runs the same AudioTrackThread as the
 * view-based activity and maps window focus to the pause state of both audio and core. The static
 * instance serves the URL helpers, which behave as in TorvoNoEngineActivity.
 */
package com.torvono;

import android.app.ActivityManager;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TorvoNoEngineNativeActivity extends NativeActivity {

	/*---------------------------------------------------------------------------------------------
	 * Native functions
	 *--------------------------------------------------------------------------------------------*/

        private static native void ndkGameSetAppClassLoader(Object clsLoader);
        private static native void ndkGameSetSaveDirPath(String configPath);
        private static native void ndkGameSetAPKPath(String apkPath);
        public static native void ndkGameSetFreeRAMInMb(int value);
        private static native void ndkGameSetIsXperiaPlay(int isXperiaPlay);
        private static native void ndkGameSetIsXperiaPlayKeyPadShown(int isKeyPadShown);
	private static native void ndkGameSetPaused(int pause);
        
	/*---------------------------------------------------------------------------------------------
	 * Variables
	 *--------------------------------------------------------------------------------------------*/

	private AudioTrackThread audioThread;
	private Thread audioRunner;

	private boolean hasFocus;
	private boolean paused;

	public static TorvoNoEngineNativeActivity instance = null;


	/*---------------------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------------------*/

        static {
            // Loaded in the class initializer so the ndkGame methods below resolve before onCreate
            // calls them.
            System.loadLibrary("_death_worm_ndk_na");
        }

        private static void updateKeyPadShown(Configuration cfg) {
            // Devices that fail the isXperiaPlay check never report a keypad state to the core.
            if (isXperiaPlay()) {
                // The keypad counts as shown only when navigation is not hidden; both
                // NAVIGATIONHIDDEN_YES and NAVIGATIONHIDDEN_UNDEFINED count as hidden.
                boolean isXperiaPlayKeyPadShown = (cfg.navigationHidden != Configuration.NAVIGATIONHIDDEN_YES) &&
                (cfg.navigationHidden != Configuration.NAVIGATIONHIDDEN_UNDEFINED);

                ndkGameSetIsXperiaPlayKeyPadShown(isXperiaPlayKeyPadShown ? 1 : 0);
            }
        }

        private static boolean isXperiaPlay() {
            // Matches fixed substrings of Build.MANUFACTURER and Build.MODEL, so the result never
            // changes on a given device.
            return Build.MANUFACTURER.contains("Sony Ericsson")
                && (Build.MODEL.contains("R800") || Build.MODEL.contains("Z1i" ));
        }


        @Override
        public void onConfigurationChanged(Configuration cfg) {
            super.onConfigurationChanged(cfg);
            // Each configuration change re-reports the keypad, so opening or closing it reaches
            // the core.
            updateKeyPadShown(cfg);
        }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		hasFocus = true;
		paused = false;
		
		super.onCreate(savedInstanceState);
		
		instance = this;

        ndkGameSetAppClassLoader(TorvoNoEngineNativeActivity.class.getClassLoader());

		// create and run the audio track runner
		audioThread = new AudioTrackThread();
		audioRunner = new Thread(audioThread);
		// The audio thread starts playing at once; onDestroy stops it.
		audioRunner.start();
		
		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	    activityManager.getMemoryInfo(memoryInfo);
		// Free memory is reported in whole MB, computed as bytes divided by 1048576.
		ndkGameSetFreeRAMInMb( (int) (memoryInfo.availMem / 1048576L));

		try {
			String packageName = getPackageName();
			String apkPath = getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;			
			ndkGameSetAPKPath(apkPath);
		}
		catch (PackageManager.NameNotFoundException e) {
			// An empty path is sent when the package lookup fails.
			ndkGameSetAPKPath("");
		}
		ndkGameSetSaveDirPath(getFilesDir().getAbsolutePath());

                // The device flag is sent once here; the keypad state is sent now from the current
                // configuration and again on each configuration change.
                ndkGameSetIsXperiaPlay(isXperiaPlay() ? 1 : 0);
                updateKeyPadShown(getResources().getConfiguration());
	}

	@Override
	protected void onDestroy() {
		// The static handle is cleared, and the audio thread ends and releases its track.
		instance = null;
		audioThread.stop();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		this.hasFocus = hasFocus;

		// paused is only ever set to false in this class, so focus alone decides whether audio and
		// the core run.
		if (hasFocus && !paused ) {
			audioThread.setPaused(false);
			ndkGameSetPaused(0);
		} else {
			audioThread.setPaused(true);
			ndkGameSetPaused(1);
		}
	}

    /**
     * Uses the same bounded read as TorvoNoEngineActivity: at most min(maxSize, data.length)
     * bytes, and 0 on any failure.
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
     * Starts the view intent from this class's instance, so it needs an activity that is between
     * onCreate and onDestroy.
     */
    public static void android_open_url(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        instance.startActivity(intent);
    }

}
