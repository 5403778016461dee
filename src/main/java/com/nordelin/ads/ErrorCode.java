/*
 * Error kinds for the ad SDK, each carrying a readable message; toString returns that message, so
 * logging a code prints the text rather than the constant name.
 */
package com.nordelin.ads;

public enum ErrorCode {
    NO_AD("No ads found."),
    PUBLICATION_NOT_FOUND("Publication not found. Please check publication id."),
    NETWORK_ERROR("Unable to connect to server."),
    SERVER_ERROR("Invalid response from server."),
    CACHE_SERVICE_ERROR("Unable to use cacheService"),
    HARDWARE_ACCELERATION_DISABLED("Android hardware acceleration is disabled"),
    UNSPECIFIED("Unspecified error."),
    FAILED_TO_PREPARE_MEDIA("Failed to loading media file.");

    private final String message;

    private ErrorCode(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
