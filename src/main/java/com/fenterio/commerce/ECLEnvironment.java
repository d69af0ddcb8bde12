package com.fenterio.commerce;

/**
 * The platform the SDK runs on.
 */
public enum ECLEnvironment {
    WINDOWS_DESKTOP,
    ANDROID
}
