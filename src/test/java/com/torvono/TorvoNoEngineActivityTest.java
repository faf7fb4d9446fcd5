/*
 * Drives TorvoNoEngineActivity through Robolectric and checks its effects through the log lines
 * that the core's calls write under the TorvoNoCore tag, as well as window flags, audio track
 * state and started intents. Most tests begin with launch(), which clears the log after setup so
 * only lines caused by the test itself remain. Private fields such as renderer, audioThread,
 * audioRunner and glView are reached by reflection, so renaming them breaks these tests.
 * TorvoNoEngineNativeActivityTest imports several of the static helpers, so their signatures and
 * static modifiers must stay as they are.
 */
package com.torvono;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torvono.device.ShadowDeviceAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TorvoNoEngineActivityTest {

	/**
	 * A fresh folder per test holds the file that the fetch tests read through a file: URL.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test instance gets a new controller, and nothing runs on the activity until setup() or
	 * another lifecycle call.
	 */
	private final ActivityController<TorvoNoEngineActivity> controller =
			Robolectric.buildActivity(TorvoNoEngineActivity.class);

	/**
	 * Returns only the message text, in logging order, so tests can compare whole lists of core
	 * calls.
	 */
	static List<String> coreLines() {
		return ShadowLog.getLogsForTag("TorvoNoCore").stream().map(line -> line.msg).collect(toList());
	}

	/**
	 * Polls up to 200 times at 10 ms, about 2 s, so a line logged later from another thread still
	 * counts; the final assert uses the line itself as its failure message.
	 */
	private static void awaitCoreLine(String line) throws InterruptedException {
		for (int i = 0; i < 200 && !coreLines().contains(line); i++) {
			Thread.sleep(10);
		}
		assertTrue(line, coreLines().contains(line));
	}

	/**
	 * Sets the free memory that the shadowed ActivityManager reports, so it must be called before
	 * the activity is set up.
	 */
	static void setAvailableMemory(long bytes) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = bytes;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	/**
	 * Writes exactly 10 ASCII bytes, so fetch results can be checked against a known length.
	 */
	static String tenByteFileUrl(TemporaryFolder folder) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
		return file.toURI().toString();
	}

	/**
	 * Waits at most 2 s for the audio runner thread to end, then requires the track to be
	 * released, which AudioTrack reports as STATE_UNINITIALIZED.
	 */
	static void assertAudioEnded(Object activity) throws InterruptedException {
		Thread runner = ReflectionHelpers.getField(activity, "audioRunner");
		runner.join(2000);
		assertFalse(runner.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, audioTrack(activity).getState());
	}

	/**
	 * Clearing the log after setup keeps the launch lines out of each test's expected list.
	 */
	private TorvoNoEngineActivity launch() {
		TorvoNoEngineActivity activity = controller.setup().get();
		ShadowLog.clear();
		return activity;
	}

	/**
	 * Assumes the GL view is the first child of the content frame.
	 */
	private EngineGLSurfaceView glView(TorvoNoEngineActivity activity) {
		return (EngineGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private EngineGLRenderer renderer(TorvoNoEngineActivity activity) {
		return ReflectionHelpers.getField(glView(activity), "renderer");
	}

	/**
	 * Reads the track through the activity's audioThread object; the native activity test uses
	 * this too.
	 */
	static AudioTrack audioTrack(Object activity) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "audioThread"), "audioTrack");
	}

	@Test
	public void launchTellsTheCoreAndStartsTheAds() {
		// 1610612736 bytes / 1048576 = 1536, which is the MB value expected in the last launch
		// line.
		setAvailableMemory(1610612736L);
		TorvoNoEngineActivity activity = controller.setup().get();

		assertEquals("com.torvono", activity.getPackageName());
		// The launch order is fixed: class loader, sample rate, APK path, save dir, then free RAM.
		assertEquals(Arrays.asList(
				"ndkGameSetAppClassLoader set",
				"ndkGameAudioSetSampleRate 22050",
				"ndkGameSetAPKPath " + activity.getApplicationInfo().sourceDir,
				"ndkGameSetSaveDirPath " + activity.getFilesDir().getAbsolutePath(),
				"ndkGameSetFreeRAMInMb 1536"), coreLines());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(glView(activity) != null);
		assertEquals(activity, TorvoNoEngineActivity.instance);
		// Each ad SDK must receive its configured key; the index picks the log line that carries
		// that key.
		assertTrue(ShadowLog.getLogsForTag("PManager").get(1).msg.endsWith(" YOUR_YC_APP_ID"));
		assertTrue(ShadowLog.getLogsForTag("CoverAdComponent").get(0).msg.endsWith(" YOUR_FEIWO_APP_KEY"));
		assertTrue(ShadowLog.getLogsForTag("Asp").get(0).msg.endsWith(" YOUR_ASPIRE_APP_ID"));
		assertTrue(ShadowLog.getLogsForTag("As").get(1).msg.endsWith(" YOUR_ASPIRE_APP_ID 2"));
	}

	@Test
	public void renderLoopDrivesTheCoreAndAFalseRenderFinishesOnTheUiThread() throws Exception {
		TorvoNoEngineActivity activity = launch();
		EngineGLRenderer renderer = renderer(activity);
		// The surface callbacks are called by hand; after one frame, the log must hold only the
		// init and resize lines.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("ndkGameInit", "ndkGameResize 800 480"), coreLines());
		assertFalse(activity.isFinishing());

		activity.onBackPressed(); // the core asks to quit: its next render returns false
		// Losing focus pauses the loop, so the next frame skips the core and does not see the
		// pending quit.
		controller.windowFocusChanged(false);
		renderer.onDrawFrame(null); // paused: the core is not asked
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		controller.windowFocusChanged(true);
		// The frame runs on another thread, and the finish it triggers is posted to the main
		// looper, so isFinishing stays false until the looper is idled.
		Thread glThread = new Thread(() -> renderer.onDrawFrame(null));
		glThread.start();
		glThread.join();
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Finishing also clears the static instance.
		assertNull(TorvoNoEngineActivity.instance);
	}

	@Test
	public void touchSendsPointerEvents() {
		EngineGLSurfaceView view = glView(launch());
		MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pointers[0].id = 5;
		pointers[1].id = 7;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;
		// Encodes pointer index 1 in the action, so the pointer down and pointer up below target
		// id 7.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP,
				MotionEvent.ACTION_CANCEL}) {
			// Each event holds both pointers, and onTouchEvent must consume every action.
			assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
		}
		// A down reports only the indexed pointer with code 1, a move reports each pointer with 3,
		// and up and cancel report with 2.
		assertEquals(Arrays.asList(
				"ndkGameNotifyPointerEvent 5 10 20 1",
				"ndkGameNotifyPointerEvent 7 30 40 1",
				"ndkGameNotifyPointerEvent 5 10 20 3",
				"ndkGameNotifyPointerEvent 7 30 40 3",
				"ndkGameNotifyPointerEvent 7 30 40 2",
				"ndkGameNotifyPointerEvent 5 10 20 2",
				"ndkGameNotifyPointerEvent 7 30 40 2",
				"ndkGameNotifyPointerEvent 5 10 20 2",
				"ndkGameNotifyPointerEvent 7 30 40 2"), coreLines());
	}

	@Test
	public void focusPausesAndResumesAudioAndRenderer() {
		AudioTrack track = audioTrack(launch());
		// Losing focus stops the track and tells the core it is paused; regaining focus restarts
		// both.
		controller.windowFocusChanged(false);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		controller.windowFocusChanged(true);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		assertEquals(Arrays.asList("ndkGameSetPaused 1", "ndkGameSetPaused 0"), coreLines());
	}

	@Test
	public void backGoesToTheCoreFirstAndIsIgnoredWhilePaused() {
		TorvoNoEngineActivity activity = launch();
		// The field is set directly, so no pause line is logged and only the back handling is
		// under test.
		activity.paused = true;
		activity.onBackPressed();
		// A back press while paused must not reach the core.
		assertTrue(coreLines().isEmpty());
		activity.paused = false;
		activity.onBackPressed(); // handled: the core asks to quit
		assertFalse(activity.isFinishing());
		activity.onBackPressed(); // not handled while the quit is pending
		assertTrue(activity.isFinishing());
		// Both presses reach the core, but only the second, unhandled one finishes the activity.
		assertEquals(Arrays.asList("ndkGameOnBackPressed", "ndkGameOnBackPressed"), coreLines());
	}

	@Test
	public void audioThreadPlaysTheCoresSamples() throws InterruptedException {
		// The shadow keeps the last block written, and polling for up to about 2 s waits for the
		// audio thread's first write.
		ShadowDeviceAudioTrack device = Shadow.extract(audioTrack(launch()));
		for (int i = 0; i < 200 && device.getLastSamples().length == 0; i++) {
			Thread.sleep(10);
		}
		short[] samples = device.getLastSamples();
		// Each write must be exactly one buffer of bufferSize shorts.
		assertEquals((int) ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "audioThread"), "bufferSize"), samples.length);
		int flips = 0;
		for (int i = 0; i < samples.length; i++) {
			// Every sample must be +8000 or -8000, a square wave.
			assertEquals(8000, Math.abs(samples[i]));
			if (i > 0 && samples[i] != samples[i - 1]) {
				flips++;
			}
		}
		// 440 Hz at 22050 Hz: a flip every 25 or 26 samples
		assertEquals(samples.length * 880 / 22050, flips, 1);
	}

	@Test
	public void closeReachesTheGlViewQueuesTheCoresDestroyAndEndsTheAudio() throws InterruptedException {
		TorvoNoEngineActivity activity = launch();
		List<String> calls = new java.util.ArrayList<>();
		// This view only records pause and resume and is swapped in by reflection, so the
		// lifecycle calls reaching it can be counted.
		EngineGLSurfaceView view = new EngineGLSurfaceView(activity) {
			@Override
			public void onPause() {
				calls.add("onPause");
			}

			@Override
			public void onResume() {
				calls.add("onResume");
			}
		};
		ReflectionHelpers.setField(activity, "glView", view);
		// Pause, resume and pause reach the view, while stop and destroy add no view calls.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("onPause", "onResume", "onPause"), calls);
		assertNull(TorvoNoEngineActivity.instance);
		// Destroy must clear the view's reference back to the activity.
		assertNull(view.activity);
		// The destroy line is awaited rather than checked at once, because it may be logged after
		// destroy() returns.
		awaitCoreLine("ndkGameDestroy");
		assertAudioEnded(activity);
	}

	@Test
	public void fetchReadsAtMostTheLimitAndZeroOnFailure() throws Exception {
		String url = tenByteFileUrl(folder);
		byte[] data = new byte[16];
		// Limit 3 gives 3 bytes, and a 4-byte buffer with limit 8 gives 4, so the smaller of
		// buffer and limit caps the read; limit 100 gives the file's 10 bytes.
		assertEquals(3, TorvoNoEngineActivity.android_get_data_from_url(url, data, 3));
		assertEquals(4, TorvoNoEngineActivity.android_get_data_from_url(url, new byte[4], 8));
		assertEquals(10, TorvoNoEngineActivity.android_get_data_from_url(url, data, 100));
		assertArrayEquals("0123456789".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(data, 10));
		// A missing file yields 0 rather than an exception.
		assertEquals(0, TorvoNoEngineActivity.android_get_data_from_url(url + ".missing", data, 16));
	}

	@Test
	public void openUrlStartsAViewIntent() {
		TorvoNoEngineActivity activity = launch();
		// The static call starts its intent on the activity launched above, so launch must come
		// first.
		TorvoNoEngineActivity.android_open_url("https://example.org/page");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/page", intent.getDataString());
	}
}
