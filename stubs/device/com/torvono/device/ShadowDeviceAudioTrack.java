/*
 * Stands in for the device's audio output, which Robolectric lacks: a native output rate of
 * 44100 Hz, as a phone reports, and a write of shorts that blocks as long as the samples last at
 * the track's rate, like a device, keeping the samples it got last so that a test can read what
 * was played.
 */
package com.torvono.device;

import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {

	@RealObject
	private AudioTrack track;

	private volatile short[] lastSamples = new short[0];

	@Implementation
	protected static int native_get_output_sample_rate(int streamType) {
		return 44100;
	}

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		lastSamples = Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
		long frames = sizeInShorts / track.getChannelCount();
		try {
			Thread.sleep(frames * 1000L / track.getSampleRate());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}

	public short[] getLastSamples() {
		return lastSamples;
	}
}
