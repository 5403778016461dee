package com.nordelin.ads;

/**
 * Told instead of AdListener.onReadyToPlayAd when set, with the loaded ad's metadata.
 */
public interface NativeAdListener {
    /**
     * Told in place of onReadyToPlayAd, so handle readiness here as well.
     */
    public void onReadyToPlayAdForNativeAd(NativeAd nativeAd);
}
