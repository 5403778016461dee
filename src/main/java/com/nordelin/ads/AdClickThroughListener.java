package com.nordelin.ads;

/**
 * Told when a click on the ad opens its click-through URL in the browser.
 */
public interface AdClickThroughListener {
    /**
     * Told only after the browser has been opened, not before.
     */
    public void onRedirectToBrowser();
}
