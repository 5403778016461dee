/*
 * Holds one MediaFile as VastRequest read it: its trimmed URL, its type attribute, and its pixel
 * width and height, which are 0 when the attribute is absent or empty. All fields are final.
 */
package com.nordelin.ads.vast;

import java.io.Serializable;
import java.net.URL;

/**
 * One MediaFile of a VAST Linear creative.
 */
public class MediaFile implements Serializable {

    private final URL mUrl;
    private final String mType;
    private final int mWidth;
    private final int mHeight;

    public MediaFile(URL url, String type, int width, int height) {
        mUrl = url;
        mType = type;
        mWidth = width;
        mHeight = height;
    }

    public URL getUrl() {
        return mUrl;
    }

    public String getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
