package com.nordelin.ads;

/**
 * Ad loading and playing events of an AdManager, inline and in fullscreen.
 */
public interface AdListener {
    /**
     * Not told when a NativeAdListener is set; that one hears the ready event instead.
     */
    public void onReadyToPlayAd();

    public void onFailedToPlayAd(ErrorCode errorCode);

    public void onPlayingAd();

    public void onCompletionAd();

    public void onClickAd();

    public void onMuteAd();

    public void onUnmuteAd();

    public void onCloseAd();

    public void onReplayAd();
}
