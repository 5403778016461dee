/*
 * Converts between screen pixels and density-independent pixels by dividing or multiplying by the
 * display's density factor. Screen sizes come from DeviceUtils in the current orientation, and
 * each result is rounded to the nearest int.
 */
package com.nordelin.common.util;

import android.content.Context;

/**
 * Conversions between pixels and density-independent pixels.
 */
public class Dips {

    public static int screenWidthAsIntDips(Context context) {
        return Math.round(DeviceUtils.getDeviceDimensions(context).x / density(context));
    }

    public static int screenHeightAsIntDips(Context context) {
        return Math.round(DeviceUtils.getDeviceDimensions(context).y / density(context));
    }

    public static int asIntPixels(float dips, Context context) {
        // For example, 10 dips at density 2.0 give 20 pixels, and 10.3 dips at 1.5 give 15.45,
        // rounded to 15.
        return Math.round(dips * density(context));
    }

    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
