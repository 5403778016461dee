package com.nordelin.ads.tiny;

import com.nordelin.ads.PlacementInfo;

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
    private final TinyVastAd mVastAd;
    private final PlacementInfo mPlacementInfo;

    public TinyAdConfiguration(TinyVastAd vastAd, PlacementInfo placementInfo) {
        mVastAd = vastAd;
        mPlacementInfo = placementInfo;
    }

    public TinyVastAd getVastAd() {
        return mVastAd;
    }

    public PlacementInfo getPlacementInfo() {
        return mPlacementInfo;
    }

}
