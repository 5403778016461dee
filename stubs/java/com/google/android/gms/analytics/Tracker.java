/*
 * Stand-in for Google Play services' analytics Tracker, which no served package holds: it keeps
 * the tracking id of its configuration and sends nothing.
 */
package com.google.android.gms.analytics;

/**
 * No send(), unlike Play's.
 */
public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }
}
