// Stand-in for the ad service's InitializationStatus (the ad SDK is not served here).
package com.google.android.gms.ads.initialization;

/**
 * No methods, unlike the SDK's, which has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
