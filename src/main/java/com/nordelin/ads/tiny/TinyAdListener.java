package com.nordelin.ads.tiny;

import com.nordelin.ads.ErrorCode;

/**
 * Ready is reported when a loaded ad has no view to start yet; failures are posted through the
 * manager's handler.
 */
public interface TinyAdListener {
    /**
     * Called when an ad has loaded and is ready to be shown
     */
    public void onReadyToPlayAd();

    /**
     * Called when an ad fails to load correctly
     *
     * @param errorCode The error code
     */
    public void onFailedToPlayAd(ErrorCode errorCode);
}
