/*
 * Contract between an AdView and whatever drives it. The view reads the ad configuration and its
 * display and control flags from the getters, asks the manager to load, and reports through the
 * on-methods each playback milestone, click, sound toggle, close, replay and failure, and each
 * change in its own visibility.
 */
package com.nordelin.ads;

/**
 * What an AdView asks of and reports to the manager behind it: the AdManager inline, the
 * FullscreenManager in FullscreenActivity.
 */
public interface AdViewListener {
    public AdConfiguration getAdConfiguration();

    public boolean isReady();

    public boolean isAutoPlayEnabled();

    public int getBaseControlSize();

    public int getBackgroundColor();

    public boolean isReplayButtonEnabled();

    public boolean isSoundButtonEnabled();

    public boolean isCompletionReplayButtonEnabled();

    public boolean isClickActionDisabled();

    public boolean isPlaybackFromBeginningOnFullscreen();

    public boolean isEqualizerHidden();

    public void load();

    public void onPlaying();

    public void onStart();

    public void onFirstQuartile();

    public void onMidpoint();

    public void onThirdQuartile();

    public void onCompletion();

    public void onClick();

    public void onClickThrough();

    public void onThroughSkipOffset();

    public void onUnmute();

    public void onMute();

    public void onClose();

    public void onReplay();

    public void onFailedToPlayAd(ErrorCode error);

    public void onAdViewVisible();

    public void onAdViewInvisible();
}
