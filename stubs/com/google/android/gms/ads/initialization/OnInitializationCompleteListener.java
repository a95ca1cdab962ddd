// Stand-in for the ad service's OnInitializationCompleteListener (the ad SDK is not served here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
