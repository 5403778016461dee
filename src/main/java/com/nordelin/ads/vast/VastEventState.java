package com.nordelin.ads.vast;

/**
 * Playback milestones of a VastAd, in the order they are reached; VastAd.compareStateNext relies
 * on this order.
 */
public enum VastEventState {
    /**
     * NONE comes first, so every milestone reached compares later than it.
     */
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE
}
