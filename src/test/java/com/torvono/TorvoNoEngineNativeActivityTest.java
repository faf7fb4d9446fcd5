/*
 * Checks TorvoNoEngineNativeActivity under Robolectric the same way as the Java-view activity
 * test, reusing its static helpers for reading log lines, setting memory, making the test file and
 * checking audio shutdown. Xperia Play handling is driven by faking the build's manufacturer and
 * model and the navigation qualifier, then checked through the keypad lines sent to the core.
 */
package com.torvono;

import static com.torvono.TorvoNoEngineActivityTest.assertAudioEnded;
import static com.torvono.TorvoNoEngineActivityTest.audioTrack;
import static com.torvono.TorvoNoEngineActivityTest.coreLines;
import static com.torvono.TorvoNoEngineActivityTest.setAvailableMemory;
import static com.torvono.TorvoNoEngineActivityTest.tenByteFileUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioTrack;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TorvoNoEngineNativeActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ActivityController<TorvoNoEngineNativeActivity> controller =
			Robolectric.buildActivity(TorvoNoEngineNativeActivity.class);

	/**
	 * Manufacturer, model and qualifier are faked before setup, so the launch already sees them.
	 */
	private void launchXperiaPlay() {
		ShadowBuild.setManufacturer("Sony Ericsson");
		ShadowBuild.setModel("R800i");
		RuntimeEnvironment.setQualifiers("+navexposed"); // the keypad is out: NAVIGATIONHIDDEN_NO
		controller.setup();
	}

	@Test
	public void launchTellsTheCore() {
		setAvailableMemory(1610612736L);
		TorvoNoEngineNativeActivity activity = controller.setup().get();

		// Unlike the other activity, free RAM comes before the APK and save paths, and the Xperia
		// flag comes last, 0 on an unfaked build.
		assertEquals(Arrays.asList(
				"ndkGameSetAppClassLoader set",
				"ndkGameAudioSetSampleRate 22050",
				"ndkGameSetFreeRAMInMb 1536",
				"ndkGameSetAPKPath " + activity.getApplicationInfo().sourceDir,
				"ndkGameSetSaveDirPath " + activity.getFilesDir().getAbsolutePath(),
				"ndkGameSetIsXperiaPlay 0"), coreLines());
		assertEquals(activity, TorvoNoEngineNativeActivity.instance);
	}

	@Test
	public void xperiaPlayLaunchSendsTheKeypadState() {
		launchXperiaPlay();
		// Indices 5 and 6 skip the five common launch lines.
		assertEquals(Arrays.asList("ndkGameSetIsXperiaPlay 1", "ndkGameSetIsXperiaPlayKeyPadShown 1"),
				coreLines().subList(5, 7));
	}

	@Test
	public void configurationChangeSendsTheKeypadStateOnAnXperiaPlayOnly() {
		launchXperiaPlay();
		ShadowLog.clear();
		// Copies the current configuration, so only navigationHidden differs in each change.
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		for (int hidden : new int[] {Configuration.NAVIGATIONHIDDEN_YES, Configuration.NAVIGATIONHIDDEN_UNDEFINED,
				Configuration.NAVIGATIONHIDDEN_NO}) {
			config.navigationHidden = hidden;
			// Each change gets its own copy, so later edits to config leave earlier ones alone.
			controller.configurationChange(new Configuration(config));
		}
		// Only NAVIGATIONHIDDEN_NO counts as shown; YES and UNDEFINED both send 0.
		assertEquals(Arrays.asList("ndkGameSetIsXperiaPlayKeyPadShown 0", "ndkGameSetIsXperiaPlayKeyPadShown 0",
				"ndkGameSetIsXperiaPlayKeyPadShown 1"), coreLines());

		// With another model the same change sends nothing, so the check uses the model at the
		// time of the change.
		ShadowBuild.setModel("X10");
		ShadowLog.clear();
		config.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
		controller.configurationChange(config);
		assertEquals(Collections.emptyList(), coreLines());
	}

	@Test
	public void focusPausesAndResumesAudioAndTheCoreAndDestroyEndsTheAudio() throws InterruptedException {
		controller.setup();
		AudioTrack track = audioTrack(controller.get());
		// The log is cleared after setup, so only the two pause lines remain.
		ShadowLog.clear();
		controller.windowFocusChanged(false);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		controller.windowFocusChanged(true);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		assertEquals(Arrays.asList("ndkGameSetPaused 1", "ndkGameSetPaused 0"), coreLines());
		// Destroy must end the audio thread and release its track, as in the other activity.
		controller.pause().stop().destroy();
		assertAudioEnded(controller.get());
	}

	@Test
	public void fetchAndOpenUrl() throws Exception {
		String url = tenByteFileUrl(folder);
		// The same limits apply as in the other activity: the smaller of limit and buffer, and 0
		// for a missing file.
		assertEquals(3, TorvoNoEngineNativeActivity.android_get_data_from_url(url, new byte[16], 3));
		assertEquals(4, TorvoNoEngineNativeActivity.android_get_data_from_url(url, new byte[4], 8));
		assertEquals(0, TorvoNoEngineNativeActivity.android_get_data_from_url(url + ".missing", new byte[16], 16));
		// toRealPath resolves links so the path can match the canonical paths of open descriptors.
		String path = Paths.get(URI.create(url)).toRealPath().toString();
		// Lists this process's open descriptors; none may still point at the file after the
		// fetches.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			assertNotEquals("each fetch closes what it opened", path, descriptor.getCanonicalPath());
		}

		TorvoNoEngineNativeActivity activity = controller.setup().get();
		// The static call starts its intent on the activity launched just above.
		TorvoNoEngineNativeActivity.android_open_url("https://example.org/page");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/page", intent.getDataString());
	}
}
