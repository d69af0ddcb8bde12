package nornelin.content;

/**
 * Platform the SDK runs on.
 */
public enum Platform {
    ANDROID,
    WINDOWS
}
