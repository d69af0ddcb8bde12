package com.fenterio.commerce;

/**
 * The platform the SDK runs on, as handed to the card-reader layer.
 */
public class PlatformInformation {

    public enum Platform {
        ANDROID,
        WINDOWS
    }

    private Platform platform;

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
