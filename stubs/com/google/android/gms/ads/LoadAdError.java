// Stand-in for the ad service's LoadAdError (the ad SDK is not served here).
package com.google.android.gms.ads;

/**
 * Empty here, unlike the SDK class, which carries an error code and message.
 */
public final class LoadAdError {
}
