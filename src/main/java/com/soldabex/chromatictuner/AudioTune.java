/*
 * Main tuner screen: it hosts the tuner view, keeps the device and screen awake while the activity
 * exists, obtains the microphone permission and shows a banner ad. onCreate sets the layout, takes
 * the wake lock, attaches the tuner view and starts the ad load; onResume checks the permission
 * and starts recording, onPause saves preferences and stops recording, and onDestroy releases the
 * wake lock and destroys the ad. Banner work goes through runOnUiThread, and adView is the one
 * shared ad that the show, hide, refresh and lifecycle methods act on. Nearly every step swallows
 * its exceptions, so a failure leaves that feature inactive instead of closing the screen.
 */
package com.soldabex.chromatictuner;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AudioTune extends AppCompatActivity implements View.OnClickListener {

    public LinearLayout getBannerLayout() {
        return findViewById(R.id.banner_adview);
    }

    /**
     * runOnUiThread runs the load at once when already on the UI thread and posts it otherwise, so
     * the AdView is created on the UI thread.
     */
    protected void loadAds() {
        try {
            AudioTune.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        loadBannerAd();
                    } catch (Throwable tr) {
                    }
                }
            });
        } catch (Throwable tr) {
        }
    }

    protected static class AdListenerStub extends AdListener {
        public AdListenerStub() {
        }

        public void onAdClicked() {
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
        }

        public void onAdClosed() {
        }

        public void onAdImpression() {
        }

        public void onAdLoaded() {
        }

        public void onAdOpened() {
        }
    }

    private AdView adView = null;

    /**
     * Does nothing offline, leaving adView null so showBannerNow will not reveal the layout. Each
     * call builds a new AdView and appends it to the banner layout, which is why refreshAds
     * destroys and removes the old one first. The initialization listener ignores its status; the
     * request is issued right after initialize is called.
     */
    protected void loadBannerAd() {
        try {
            if (isNetworkAvailable()) {
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus status) {
                    }
                });

                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(new AdListenerStub());
                getBannerLayout().addView(adView);
                AdRequest req = new AdRequest.Builder().build();
                adView.loadAd(req);
            }
        } catch (final Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void openWebsite() {
        try {
            final Uri uri = Uri.parse("http://tuner.example/");
            final Intent goToWeb = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToWeb);
        } catch (Throwable tr) {
        }
    }

    /**
     * True only when the system reports an active network; a missing service or any exception
     * counts as offline.
     */
    protected boolean isNetworkAvailable() {
        boolean available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            available = cm.getActiveNetworkInfo() != null;
        } catch (Throwable tr) {
        }
        return available;
    }

    public void hideBanner() {
        try {
            AudioTune.this.runOnUiThread(new Runnable() {
                public void run() {
                    hideBannerNow();
                }
            });
        } catch (Throwable tr) {
        }
    }

    /**
     * Pauses the ad before hiding it; the layout is hidden even when no ad exists.
     */
    protected void hideBannerNow() {
        try {
            if (adView != null) {
                adView.pause();
            }
            getBannerLayout().setVisibility(View.GONE);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    protected PowerManager.WakeLock wakeLock = null;

    private boolean micPermissionDenied = false;

    /**
     * When the permission is already held, recording starts straight away; otherwise the answer
     * arrives later in onRequestPermissionsResult, which starts recording itself.
     */
    public void checkMicPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the check in onRequestPermissionsResult. Once denied, it is
            // not asked again; granting it in the settings starts recording on the next resume.
            if (!micPermissionDenied) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 1);
            }
        } else {
            getTunerView().startRecording(this);
        }
    }

    /**
     * Rebuilds the banner while keeping its visibility. When called on the UI thread, as from
     * onConfigurationChanged, hideBanner and loadAds run immediately, so the order is: note the
     * visibility, hide, destroy and remove the old ad, load a new one, then show it again only if
     * it was visible before.
     */
    protected void refreshAds() {
        try {
            final boolean wasVisible = getBannerLayout().getVisibility() == View.VISIBLE;
            hideBanner();
            if (adView != null) {
                adView.destroy();
                getBannerLayout().removeAllViews();
            }

            loadAds();

            if (wasVisible) {
                showBanner();
            }
        } catch (Throwable tr) {
        }
    }

    protected void showAboutDialog() {
        try {
            // Passes true, so this screen shows the pro text in the about dialog.
            final Dialog dialog = new AboutDialog(this, true);
            dialog.setTitle("Chromatic Tuner");
            dialog.show();
        } catch (Throwable tr) {
        }
    }

    public void showBanner() {
        try {
            AudioTune.this.runOnUiThread(new Runnable() {
                public void run() {
                    showBannerNow();
                }
            });
        } catch (Throwable tr) {
        }
    }

    protected void showBannerNow() {
        try {
            if (adView == null) {
                return;
            }

            getBannerLayout().setVisibility(View.VISIBLE);

            adView.resume();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void onClick(View view) {
    }

    public TunnerView getTunerView() {
        return findViewById(R.id.tunner);
    }

    /**
     * For configuration changes delivered here instead of a restart, the banner is rebuilt so a
     * new AdView is made under the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            refreshAds();
        } catch (Throwable tr) {
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPreferences();

        setContentView(R.layout.main_tunner);

        acquireWakeLock();

        // getTunerView finds the view in the layout set above, so this must follow setContentView.
        getTunerView().attach(this);

        loadAds();
    }

    /**
     * The wake lock release pairs with the acquire in onCreate; stopRecording runs here as well as
     * in onPause.
     */
    protected void onDestroy() {
        releaseWakeLock();
        getTunerView().stopRecording();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Throwable tr) {
        }
        super.onDestroy();
    }

    /**
     * Recording stops on every pause; onResume starts it again through checkMicPermission.
     */
    protected void onPause() {
        try {
            savePreferences();
            getTunerView().stopRecording();
        } catch (Throwable tr) {
        }
        super.onPause();
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Throwable tr) {
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // grantResults can be empty if the request was interrupted. Only one permission is
            // requested, so only index 0 is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getTunerView().startRecording(this);
            } else {
                // Keeps later resumes of this activity instance from asking again.
                micPermissionDenied = true;
                showToast("This app needs permission to use microphone! Please check settings");
            }
        }
    }

    protected void onResume() {
        try {
            // Runs on every resume: recording restarts, and the permission is asked for until denied.
            checkMicPermission();
            // Only a visible banner is resumed, matching hideBannerNow, which pauses the ad when
            // hiding it.
            if (getBannerLayout().getVisibility() == View.VISIBLE) {
                if (adView != null) {
                    adView.resume();
                }
            }
        } catch (Throwable tr) {
        }
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    private void initPreferences() {
        try {
            getPreferences(Context.MODE_PRIVATE);
        } catch (Throwable tr) {
        }
    }

    /**
     * commit writes synchronously, so this finishes before onPause goes on.
     */
    private void savePreferences() {
        try {
            final SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.commit();
                }
            }
        } catch (Throwable tr) {
        }
    }

    /**
     * The null check keeps a single lock when called twice; releaseWakeLock clears the field so a
     * later call acquires a new one.
     */
    private void acquireWakeLock() {
        if(wakeLock != null)
        {
            return;
        }

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // CPU will be kept awake by this wake lock
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                      "tuner:chromatic");
            wakeLock.acquire();

            // Keeps the display itself on while this window is visible, separate from the CPU lock
            // above.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (final Throwable tr) {
        }
    }

    private void releaseWakeLock() {
        if(wakeLock == null)
        {
            return;
        }

        try {
            // The field is cleared only after a successful release.
            wakeLock.release();
            wakeLock = null;
        } catch (final Throwable tr) {
        }
    }

    public void showToast(final String message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (Throwable tr) {
        }
    }
}
