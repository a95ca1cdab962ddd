/*
 * Tests pitch detection and note display separately. The first test feeds PitchDetector 28 blocks
 * of generated sine for each frequency and counts the frames within a semitone. The second calls
 * TunnerView.showPitch on a fresh, laid-out view and reads, through CapturingCanvas, the lit note,
 * its neighbours and the gauge's rotation.
 */
package com.soldabex.chromatictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PitchTest {
    private static final int LIT = 0xff7cd7ff;

    @Test
    public void detectorFindsSinesWithinASemitoneAndNothingInSilence() {
        // A2, G3, about E4 and C5 span the range, and 0 checks that silence never gives a pitch.
        for (double frequency : new double[]{110, 196, 330, 523.25, 0}) {
            PitchDetector detector = new PitchDetector();
            // Configured as startRecording does, with the detector's own block size.
            detector.configure(TunnerView.SAMPLE_RATE, detector.getBlockSize());
            short[] block = new short[detector.getBlockSize()];
            ToneSource tone = new ToneSource(frequency, 28);
            int near = 0;
            for (int frame = 0; frame < 28; frame++) {
                tone.readInShortArray(block, 0, block.length, true);
                // The distance below is 12 × log2(pitch / frequency) semitones; a pitch of 0 gives
                // an infinite distance and counts as a miss.
                double pitch = detector.feed(block, 0, block.length);
                if (frequency == 0) {
                    assertEquals(0, pitch, 0);
                } else if (Math.abs(12 * Math.log(pitch / frequency) / Math.log(2)) < 1) {
                    near++;
                }
            }
            // At least 20 of the 28 frames must be near, which allows up to 8 misses.
            assertTrue(frequency + " Hz: " + near + " of 28 frames", frequency == 0 || near >= 20);
        }
    }

    /** The gauge of a new view after showPitch(frequency). */
    private static CapturingCanvas gauge(double... frequencies) {
        TunnerView view = new TunnerView(RuntimeEnvironment.getApplication(), null);
        // Laid out 320 by 400 so that onSizeChanged gives the gauge its bounds and CapturingCanvas
        // gets a non-empty bitmap.
        view.layout(0, 0, 320, 400);
        for (double frequency : frequencies) {
            view.showPitch(frequency);
        }
        return CapturingCanvas.draw(view);
    }

    @Test
    public void nearestNoteGivesNameTargetAndCents() {
        // 10 cents sharp of A4 is about 442.55 Hz, which still rounds to index 69, so A is lit and
        // the scale is turned by 10 cents.
        CapturingCanvas sharp = gauge(440 * Math.pow(2, 10 / 1200.0));
        assertEquals(LIT, (int) sharp.texts.get("A"));
        assertTrue(sharp.texts.containsKey("G#") && sharp.texts.containsKey("A#"));
        assertEquals(10, sharp.cents(), 0.2);

        // 15 cents flat of C4 is about 259.37 Hz, which rounds to index 60, C.
        CapturingCanvas flat = gauge(261.63 * Math.pow(2, -15 / 1200.0));
        assertEquals(LIT, (int) flat.texts.get("C"));
        assertTrue(flat.texts.containsKey("B") && flat.texts.containsKey("C#"));
        assertEquals(-15, flat.cents(), 0.2);

        // 880 Hz is index 81, and 81 % 12 = 9 as for 69, so the octave above still lights A.
        CapturingCanvas octave = gauge(440, 880);
        assertEquals(LIT, (int) octave.texts.get("A"));
    }
}
