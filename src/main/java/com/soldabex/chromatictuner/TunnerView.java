package com.soldabex.chromatictuner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;

/**
 * Main view: the tuner gauge fed from the microphone.
 */
public class TunnerView extends View {

    /** The rate PitchDetector is written for. */
    static final int SAMPLE_RATE = 22050;

    /** Width in Hz of 100 cents around a note, as a part of the note's frequency. */
    private static final double CENTS_RANGE_RATIO = Math.pow(2, 1 / 24.0) - Math.pow(2, -1 / 24.0);

    private final TunerGauge gauge = new TunerGauge();

    private final NoteSelector noteSelector = new NoteSelector();

    private final PitchDetector pitchDetector = new PitchDetector();

    private AudioTune activity = null;

    private AudioRecord audioRecord = null;

    private Thread recordingThread = null;

    public TunnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(AudioTune activity) {
        this.activity = activity;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        final Rect area = new Rect(0, 0, width, height);
        gauge.setBounds(area);
        noteSelector.setBounds(area);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        gauge.draw(canvas);
    }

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
        record.startRecording();
        audioRecord = record;
        noteSelector.setEnabled(true);

        recordingThread = new Thread(new Runnable() {
            public void run() {
                // stopRecording ends the loop by stopping the recorder.
                while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    final int count = record.read(block, 0, block.length);
                    if (count > 0) {
                        showPitch(pitchDetector.feed(block, 0, count));
                    }
                }
            }
        }, "tuner-recording");
        recordingThread.start();
    }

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
            final int index = 69 + (int) Math.round(12 * Math.log(frequency / 440.0) / Math.log(2));
            final double target = 440.0 * Math.pow(2, (index - 69) / 12.0);
            final String[] names = noteSelector.noteNames;
            final String name = names[index % 12];
            gauge.update(target, target * CENTS_RANGE_RATIO, name, index, names[(index + 11) % 12], names[(index + 1) % 12]);
            noteSelector.selectNote(name);
        }
        gauge.setFrequency(frequency);
        postInvalidate();
    }
}
