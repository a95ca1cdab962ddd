// Stand-in for the ad service's AdListener (the ad SDK is not served here); the stand-in AdView never fails, so it is never called.
package com.google.android.gms.ads;

/**
 * Only onAdFailedToLoad exists here; the real AdListener also has callbacks such as onAdLoaded.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
