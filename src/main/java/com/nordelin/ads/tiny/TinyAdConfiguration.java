package com.nordelin.ads.tiny;

import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.vast.VastAd;

import java.io.Serializable;

/**
 * The configuration that is used to show ad view, or used during full screen.
 *
 */
public class TinyAdConfiguration implements Serializable {

    /**
     * Serializable so the whole configuration can travel as an Intent extra to the fullscreen
     * activity and back in the close broadcast, which means the ad and placement must be
     * serializable too.
     */
    private final VastAd mVastAd;
    private final PlacementInfo mPlacementInfo;

    public TinyAdConfiguration(VastAd vastAd, PlacementInfo placementInfo) {
        mVastAd = vastAd;
        mPlacementInfo = placementInfo;
    }

    public VastAd getVastAd() {
        return mVastAd;
    }

    public PlacementInfo getPlacementInfo() {
        return mPlacementInfo;
    }

}
