/*
 * Stand-in for Google Play services' advertising-id client, which no served package holds. There
 * is no Play services here to ask, so it answers as Play services does for a user who opted out
 * of ad personalisation: the zeroed id, with limit-ad-tracking on.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /**
     * Fixed reply, context ignored; Play services refuses main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info("00000000-0000-0000-0000-000000000000", true);
    }
}
