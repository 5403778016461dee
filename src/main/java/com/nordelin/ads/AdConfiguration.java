package com.nordelin.ads;

import com.nordelin.ads.tiny.TinyAdConfiguration;
import com.nordelin.ads.vast.VastAd;

/**
 * The loaded ad and its placement, handed to AdView and, as an Intent extra, to
 * FullscreenActivity.
 */
public class AdConfiguration extends TinyAdConfiguration {

    /**
     * Holds nothing of its own; both values are kept by TinyAdConfiguration.
     */
    public AdConfiguration(VastAd vastAd, PlacementInfo placementInfo) {
        super(vastAd, placementInfo);
    }
}
