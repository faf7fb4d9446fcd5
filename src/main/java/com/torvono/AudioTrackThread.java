package com.torvono;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams mono 16-bit PCM from the native core into an AudioTrack on its own thread. run() loops
 * until stop() is called, then releases the track.
 */
class AudioTrackThread implements Runnable {

    /*---------------------------------------------------------------------------------------------
	 * Native functions
	 *--------------------------------------------------------------------------------------------*/
    private static native void ndkGameAudioSetSampleRate(int sampleRate);
    private static native void ndkGameUpdateAudioTrack(short []buffer, int bufferSize);

    /*---------------------------------------------------------------------------------------------
     * Variables
     *--------------------------------------------------------------------------------------------*/

    private AudioTrack audioTrack;
    private short []buffer;
    private int bufferSize = 2048;

    // Shared with the UI thread through setPaused and stop().
    private volatile int readyCount = 0;
    private volatile int writing = 0;
    private volatile boolean stopped = false;

    /*---------------------------------------------------------------------------------------------
     * Implementation
     *--------------------------------------------------------------------------------------------*/

    AudioTrackThread() {
        // allocate local buffer
        int nativeOutputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // Output is capped at 22050 Hz. The core is told this same rate, so both sides stay in
        // step.
        if (nativeOutputSampleRate > 22050) {
            nativeOutputSampleRate = 22050;
        }
        // getMinBufferSize returns bytes, and halving gives 16-bit samples. The track is created
        // with bufferSize * 2 bytes to match.
        bufferSize = AudioTrack.getMinBufferSize(nativeOutputSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
        int sampleRate = nativeOutputSampleRate / 10;
        // The buffer holds at least a tenth of a second of audio. At 22050 Hz, sampleRate is 2205,
        // so bufferSize is never below 2205 samples.
        if (bufferSize < sampleRate) {
            bufferSize = sampleRate;
        }
        buffer = new short[bufferSize];

        // create the audio track
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                nativeOutputSampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2,
                AudioTrack.MODE_STREAM);

        // set sample rate in the core
        ndkGameAudioSetSampleRate(nativeOutputSampleRate);
    }

    /**
     * Pausing clears readyCount, then waits in 1 ms steps until run() clears writing. This keeps
     * stop() from landing in the middle of a write.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            readyCount = 0;
            while (writing == 1) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e1) { }
            }
            audioTrack.stop();
        } else {
            // readyCount always ends at 2, the value run() needs before it writes. play() is only
            // called if the track is not already playing.
            readyCount += 2;
            if (readyCount >= 2) {
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.play();
                }
                readyCount = 2;
            }
        }
    }

    /**
     * Ends run() after its current pass; run() then releases the track. Called on destroy.
     */
    public final void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        audioTrack.play();
        readyCount = 2;
        while (!stopped) {
            // writing is set before readyCount is read, so setPaused either sees it or is seen.
            writing = 1;
            // While paused or not playing, the thread polls every 50 ms with writing cleared, so
            // setPaused can proceed.
            if (readyCount < 2 || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                writing = 0;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) { }
                continue;
            }
            // The core fills all bufferSize samples on each pass.
            ndkGameUpdateAudioTrack(buffer, bufferSize);
            int offset = audioTrack.write(buffer, 0, bufferSize);
            // write may accept fewer samples than asked. The rest is retried every 5 ms. A
            // negative first result drops the buffer; later zero or negative results are simply
            // retried.
            while (offset < bufferSize) {
                if (offset < 0) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
                int writeResult = audioTrack.write(buffer, offset, bufferSize - offset);
                if (writeResult > 0)
                    offset += writeResult;
            }
        }
        audioTrack.release();
    }
}
