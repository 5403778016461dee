package com.nordelin.ads;

/**
 * Metadata of a loaded ad for native display: its VAST AdTitle and Description.
 */
public class NativeAd {

    /**
     * Both fields are null until set; this class only carries them.
     */
    private String mAdTitle;
    private String mAdDescription;

    public String getAdTitle() {
        return mAdTitle;
    }

    public void setAdTitle(String adTitle) {
        mAdTitle = adTitle;
    }

    public String getAdDescription() {
        return mAdDescription;
    }

    public void setAdDescription(String adDescription) {
        mAdDescription = adDescription;
    }
}
