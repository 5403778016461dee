/*
 * Lists tracking events. Each constant's toString is the event attribute string under which
 * VastRequest files that event's Tracking URLs.
 */
package com.nordelin.ads.vast;

/**
 * Tracking events of a VAST ad; toString is the event attribute of its Tracking element.
 */
public enum VastTrackingEvent {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    REWIND("rewind"),
    RESUME("resume"),
    FULLSCREEN("fullscreen"),
    EXIT_FULLSCREEN("exitFullscreen"),
    EXPAND("expand"),
    COLLAPSE("collapse"),
    ACCEPT_INVITATION_LINEAR("acceptInvitationLinear"),
    CLOSE_LINEAR("closeLinear"),
    SKIP("skip"),
    PROGRESS("progress"),
    EXT_INVIEW("inview"),
    EXT_OUTVIEW("outview");

    private final String mName;

    VastTrackingEvent(String name) {
        mName = name;
    }

    /**
     * Use toString, not name(), as the map key: name() gives FIRST_QUARTILE where the document
     * says firstQuartile.
     */
    @Override
    public String toString() {
        return mName;
    }
}
