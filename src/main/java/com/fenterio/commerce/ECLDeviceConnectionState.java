package com.fenterio.commerce;

/**
 * Connection state of a device.
 */
public enum ECLDeviceConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    UNKNOWN,
    UNSET
}
