/*
 * Runs the real activity against a generated tone and saves a picture of the result. It grants the
 * microphone, sets a ToneSource of the -Dtone frequency on ShadowAudioRecord and launches
 * AudioTune. It then waits in play until the tone is read, draws the decor view into a bitmap with
 * native graphics and writes it as a PNG.
 */
package com.soldabex.chromatictuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the tuner in Robolectric with a sine of -Dtone=Hz (0: silence) as its microphone, plays
 * about a second of it and writes the window to target/tuner.png. Run with
 * mvn -q test -Dtest=TunerLauncher -Dtone=440
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerLauncher {
    @Test
    public void launch() throws Exception {
        // Granted before launch so that recording starts without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 48 blocks, about a second; the tuner clears its filters on every 7th block (0, 7, ... 49).
        ToneSource tone = new ToneSource(Double.parseDouble(System.getProperty("tone", "440")), 48);
        // Without -Dtone the tone is 440 Hz, and a value that is not a number fails in parseDouble
        // before anything starts.
        ShadowAudioRecord.setSource(tone);
        // visible() attaches the window, so the decor view has a size when it is drawn below.
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).create().start().resume().visible().get();
        tone.play();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/tuner.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
