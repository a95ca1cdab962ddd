/*
 * Serves the recording thread's reads from a sine computed sample by sample, counting progress in
 * position, while the test thread polls it; both sides go through synchronized methods. play waits
 * for the drained flag, which the first empty read sets, then runs the main looper.
 */
package com.soldabex.chromatictuner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone's stand-in: a sine of the given frequency (0 Hz: silence) sampled at the tuner's
 * rate, as many of the tuner's 441-sample blocks long as asked; after that, reads find no new
 * samples.
 */
final class ToneSource implements ShadowAudioRecord.AudioRecordSource {
    static final int BLOCK = 441;

    private final double frequency;
    private final int length;
    private int position = 0;
    private boolean drained = false;

    ToneSource(double frequency, int blocks) {
        this.frequency = frequency;
        this.length = blocks * BLOCK;
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // Clamped to what is left, so any read past the end returns 0; the last read is short when
        // size does not divide the remaining samples.
        final int count = Math.min(size, length - position);
        for (int i = 0; i < count; i++, position++) {
            // The phase comes from the absolute position, so successive blocks join without a
            // jump. An amplitude of 8000 fits well inside a short, and 0 Hz gives all zeros.
            data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * position / TunnerView.SAMPLE_RATE));
        }
        // Asked again after the last block: the tuner has shown that block.
        drained = count == 0;
        return count;
    }

    synchronized int samplesRead() {
        return position;
    }

    /** Waits (10 s at most) until the tuner has taken the whole tone, then runs the main looper. */
    void play() throws InterruptedException {
        // If the tone is not drained within 10 s, play gives up and idles the looper anyway, so a
        // test fails on its assertions instead of hanging.
        final long end = System.currentTimeMillis() + 10000;
        while (!isDrained() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private synchronized boolean isDrained() {
        return drained;
    }
}
