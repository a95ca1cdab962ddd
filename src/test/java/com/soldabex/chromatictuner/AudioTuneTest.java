/*
 * Drives the AudioTune activity through Robolectric. launch builds it with or without the
 * microphone permission granted, a ToneSource set on ShadowAudioRecord supplies the recorded
 * samples, and tearDown destroys whatever activity is left and clears the source. The tests cover
 * the banner, the wake lock, the permission prompt, and which note name the tuner view lights for
 * a played tone.
 */
package com.soldabex.chromatictuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioTuneTest {
    /**
     * The colour a lit note name is drawn in; tests compare drawn text colours with it.
     */
    private static final int LIT = 0xff7cd7ff;

    private ActivityController<AudioTune> controller;

    /**
     * The permission is granted before setup so that the activity finds it already there; setup
     * runs the launch sequence through to visible.
     */
    private AudioTune launch(boolean micGranted) {
        if (micGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(AudioTune.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Any activity still alive is destroyed here, since a test that fails early leaves its
        // controller set.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void launchShowsTunerAndBannerAndHoldsWakeLockUntilDestroyed() {
        AudioTune activity = launch(false);
        assertTrue(activity.getTunerView().isShown());
        assertEquals(1, activity.getBannerLayout().getChildCount());
        assertTrue(activity.getBannerLayout().getChildAt(0) instanceof AdView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.pause().stop().destroy();
        controller = null;
        // The latest wake lock is released after destroy, so it is held exactly while the activity
        // lives.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void bannerNeedsNetworkIsRebuiltOnceOnConfigurationChangeAndHides() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so that it can be put back for the second launch.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, no AdView is added to the banner layout.
        assertEquals(0, launch(false).getBannerLayout().getChildCount());
        // The next launch overwrites controller, so this first activity is destroyed here rather
        // than in tearDown.
        controller.pause().stop().destroy();

        shadowOf(cm).setActiveNetworkInfo(network);
        AudioTune activity = launch(false);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the orientation change the same activity's banner holds exactly one AdView, so
        // rebuilding it replaces the old one instead of adding a second.
        controller.configurationChange(landscape);
        LinearLayout banner = activity.getBannerLayout();
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // The banner is hidden with GONE, so it gives up its layout space rather than leaving a
        // blank.
        activity.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        activity.showBanner();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void micPermissionDeniedShowsToastAndGrantedStartsRecording() throws Exception {
        ToneSource tone = new ToneSource(440, 20);
        ShadowAudioRecord.setSource(tone);
        AudioTune activity = launch(false);
        // Without the grant, launch asks for RECORD_AUDIO first.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Answers the prompt as the system would, under request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The pause gives a wrongly started recording thread time to read, so zero samples read
        // shows that the denial started none.
        Thread.sleep(100);
        assertEquals("This app needs permission to use microphone! Please check settings", ShadowToast.getTextOfLatestToast());
        assertEquals(0, tone.samplesRead());
        // The prompt's own pause and resume must not prompt again.
        Object request = shadowOf(activity).getLastRequestedPermission();
        controller.pause().resume();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // play returns once all 20 × 441 = 8820 samples are read and the main looper has run.
        tone.play();
        assertEquals(20 * ToneSource.BLOCK, tone.samplesRead());
    }

    @Test
    public void tuningShowsTheNotePlayedAndSilenceShowsNone() throws Exception {
        // The tuner clears its filters on every 7th block (0, 7, ...): no tone here ends on one.
        ToneSource tone = new ToneSource(440, 48);
        ShadowAudioRecord.setSource(tone);
        // With the grant already given, recording starts on launch with no prompt.
        TunnerView view = launch(true).getTunerView();
        // play also idles the main looper, running whatever the recording thread posted to it.
        tone.play();
        CapturingCanvas drawn = CapturingCanvas.draw(view);
        // 440 Hz lights A, and its neighbours G# and A# are drawn too.
        assertEquals(LIT, (int) drawn.texts.get("A"));
        assertTrue(drawn.texts.containsKey("G#"));
        assertTrue(drawn.texts.containsKey("A#"));

        // The source is swapped while the same recording keeps polling, so the thread goes on to
        // read the 196 Hz tone, G3.
        tone = new ToneSource(196, 48);
        ShadowAudioRecord.setSource(tone);
        tone.play();
        drawn = CapturingCanvas.draw(view);
        assertEquals(LIT, (int) drawn.texts.get("G"));
        assertFalse(drawn.texts.containsKey("A"));

        // Silence gets a new activity because showPitch keeps the last note on 0, so the old view
        // would still show G.
        controller.pause().stop().destroy();
        tone = new ToneSource(0, 48);
        ShadowAudioRecord.setSource(tone);
        view = launch(true).getTunerView();
        tone.play();
        drawn = CapturingCanvas.draw(view);
        // No note name is drawn in the lit colour.
        assertFalse(drawn.texts.containsValue(LIT));
        // The silence is still read in full, 48 × 441 = 21168 samples.
        assertEquals(48 * ToneSource.BLOCK, tone.samplesRead());
    }
}
