package com.nordelin.ads;

import java.io.Serializable;

/**
 * Placement settings sent with the ad: whether it plays with sound and the skip offset after
 * which the close button shows; a skip offset of -1 never shows it.
 */
public class PlacementInfo implements Serializable {

    /**
     * False unless the Placement sound attribute reads "true" in any case.
     */
    private boolean mSoundEnabled;
    /**
     * -1 when Placement or its skipoffset attribute is absent; an empty attribute gives 0.
     */
    private int mSkipOffset;

    public PlacementInfo(boolean soundEnabled, int skipOffset) {
        mSoundEnabled = soundEnabled;
        mSkipOffset = skipOffset;
    }

    public boolean isSoundEnabled() {
        return mSoundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        mSoundEnabled = soundEnabled;
    }

    public int getSkipOffset() {
        return mSkipOffset;
    }

    public void setSkipOffset(int skipOffset) {
        mSkipOffset = skipOffset;
    }
}
