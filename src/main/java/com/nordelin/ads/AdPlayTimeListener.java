package com.nordelin.ads;

/**
 * Playback progress of an ad, told as the VAST start and quartile events are tracked.
 */
public interface AdPlayTimeListener {
    public void onStart();

    public void onFirstQuartile();

    public void onMidpoint();

    /**
     * Completion is not told here; AdListener.onCompletionAd carries it.
     */
    public void onThirdQuartile();
}
