package com.nordelin.ads;

/**
 * Environment of the ad server; it picks the ad request endpoint and, in the managers, the log
 * level.
 */
public enum Env {
    PRODUCTION,
    DEVELOPMENT,
    TEST
}
