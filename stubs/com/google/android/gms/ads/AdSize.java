// Stand-in for the ad service's AdSize (the ad SDK is not served here): only the banner size AudioTune uses.
package com.google.android.gms.ads;

public final class AdSize {
    /** The 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
