/*
 * Ties the tuner screen together. It sizes the gauge, note selector, dot button and menu from the
 * view size, and it routes each touch to either the menu or the button. It also runs a recording
 * thread that reads microphone blocks into PitchDetector and passes each result to showPitch.
 * startRecording and stopRecording come in pairs, and a non-null audioRecord marks a running
 * session. showPitch runs on the recording thread and asks for redraws through postInvalidate,
 * while drawing and touches run on the UI thread.
 */
package com.soldabex.chromatictuner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Main view: the tuner gauge fed from the microphone, with a dot button in the top right corner
 * that opens a menu of About and Website.
 */
public class TunnerView extends View implements ScrollableList.ScrollListener {

    /** The rate PitchDetector is written for. */
    static final int SAMPLE_RATE = 22050;

    /** Width in Hz of 100 cents around a note, as a part of the note's frequency. */
    private static final double CENTS_RANGE_RATIO = Math.pow(2, 1 / 24.0) - Math.pow(2, -1 / 24.0);

    private static final int ITEM_ABOUT = 1;
    private static final int ITEM_WEBSITE = 2;

    private final TunerGauge gauge = new TunerGauge();

    private final NoteSelector noteSelector = new NoteSelector();

    private final PitchDetector pitchDetector = new PitchDetector();

    private final DotButton menuButton = new DotButton(0);

    private final ScrollableList menu = new ScrollableList(this);

    /**
     * Mirrors whether menuButton is ACTIVE; onDraw and onTouchEvent read it, and onItemSelected
     * clears it together with the button state.
     */
    private boolean menuOpen = false;

    /** True while the press under way began on the open menu. */
    private boolean menuPressed = false;

    /**
     * Set by attach and used by onItemSelected, so attach must run before a menu item can be
     * chosen.
     */
    private AudioTune activity = null;

    private AudioRecord audioRecord = null;

    private Thread recordingThread = null;

    /**
     * The menu items and the button listener are set up once here, but nothing has a position
     * until onSizeChanged runs.
     */
    public TunnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu.init(context);
        menu.addItem("About", ITEM_ABOUT);
        menu.addItem("Website", ITEM_WEBSITE);
        menuButton.setListener(new TouchButton.ButtonListener() {
            public void onStateChanged() {
                invalidate();
            }

            public void onReleased(int id) {
                // The button toggles: ACTIVE while the menu is open.
                menuOpen = menuButton.state == TouchButton.ACTIVE;
            }

            public void onPressed(int id) {
            }
        });
    }

    public void attach(AudioTune activity) {
        this.activity = activity;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        final Rect area = new Rect(0, 0, width, height);
        gauge.setBounds(area);
        noteSelector.setBounds(area);

        final float density = getResources().getDisplayMetrics().density;
        // At density 1 on a 320 px wide view, margin is 8 and the button 48, so the button spans x
        // 264 to 312 and y 8 to 56. The 160 px menu then spans x 152 to 312, from y 56 down to 8
        // px above the bottom.
        final int margin = (int) (8 * density);
        final int buttonSize = (int) (48 * density);
        final Rect button = new Rect(width - margin - buttonSize, margin, width - margin, margin + buttonSize);
        menuButton.setBounds(button);
        menu.layout(new Rect(width - margin - (int) (160 * density), button.bottom, width - margin, height - margin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        gauge.draw(canvas);
        menuButton.draw(canvas);
        if (menuOpen) {
            menu.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press that starts inside the open menu owns the whole gesture, so its moves and its up
        // go to the list even if they leave it. Any other press goes to the button, as does every
        // event while the menu is closed.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            menuPressed = menuOpen && menu.onTouchEvent(event);
            if (menuPressed) {
                return true;
            }
        } else if (menuPressed) {
            return menu.onTouchEvent(event);
        }
        // While the menu is open, a press outside it reaches the button, so tapping the button
        // again closes the menu.
        return menuButton.onTouchEvent(event, 0);
    }

    /**
     * postInvalidate may be called from any thread, unlike invalidate.
     */
    public void onInvalidate() {
        // Also called from the list's scroll timer thread.
        postInvalidate();
    }

    /**
     * The button is put back to DEFAULT by hand so that the next tap opens the menu instead of
     * toggling it shut.
     */
    public void onItemSelected(int itemId) {
        menuOpen = false;
        menuButton.state = TouchButton.DEFAULT;
        invalidate();
        if (itemId == ITEM_ABOUT) {
            activity.showAboutDialog();
        } else if (itemId == ITEM_WEBSITE) {
            activity.openWebsite();
        }
    }

    /**
     * A second call while recording does nothing. The detector is configured for its own block
     * size before any sample is read. The recorder buffer holds at least two blocks, even where
     * getMinBufferSize reports less.
     */
    public void startRecording(Activity activity) {
        if (audioRecord != null) {
            return;
        }

        final short[] block = new short[pitchDetector.getBlockSize()];
        pitchDetector.configure(SAMPLE_RATE, block.length);
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 2 * block.length));
        // The recorder must already be recording when the thread starts, or the loop's state check
        // would end it at once.
        record.startRecording();
        audioRecord = record;
        noteSelector.setEnabled(true);

        recordingThread = new Thread(new Runnable() {
            public void run() {
                // stopRecording ends the loop by stopping the recorder.
                while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    final int count = record.read(block, 0, block.length);
                    // A read of 0, or a negative error code, is skipped and the loop reads again,
                    // so a source with nothing left keeps the thread polling until stop.
                    if (count > 0) {
                        // showPitch runs here on the recording thread, not the UI thread.
                        showPitch(pitchDetector.feed(block, 0, count));
                    }
                }
            }
        }, "tuner-recording");
        recordingThread.start();
    }

    /**
     * stop makes the read loop's state check fail, and join waits for the thread to leave the loop
     * before release frees the recorder.
     */
    public void stopRecording() {
        if (audioRecord == null) {
            return;
        }

        audioRecord.stop();
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        recordingThread = null;
        noteSelector.setEnabled(false);
    }

    /**
     * Shows a detected frequency on the gauge against the nearest equal-tempered note (A4 = 440 Hz,
     * index as in MIDI). 0 means no pitch, and the last note stays.
     */
    void showPitch(double frequency) {
        if (frequency > 0) {
            // Rounds 12 times log2(f / 440) to the nearest semitone from A4 at 69. For 261.63 Hz,
            // log2 is -0.75 and times 12 is -9.0, so the index is 60 and the target is 440 ×
            // 2^(-9/12) = 261.63 Hz. Then 60 % 12 = 0 picks noteNames[0].
            final int index = 69 + (int) Math.round(12 * Math.log(frequency / 440.0) / Math.log(2));
            final double target = 440.0 * Math.pow(2, (index - 69) / 12.0);
            final String[] names = noteSelector.noteNames;
            final String name = names[index % 12];
            // The neighbours are one semitone down and up within the octave; adding 11 instead of
            // subtracting 1 keeps the modulo non-negative, so index 60 gives 71 % 12 = 11. At A4
            // the range is 440 × (1.0293 − 0.9715) ≈ 25.4 Hz.
            gauge.update(target, target * CENTS_RANGE_RATIO, name, index, names[(index + 11) % 12], names[(index + 1) % 12]);
            noteSelector.selectNote(name);
        }
        // Called for 0 as well, so the gauge receives the no-pitch value while the last note and
        // its range stay.
        gauge.setFrequency(frequency);
        postInvalidate();
    }
}
