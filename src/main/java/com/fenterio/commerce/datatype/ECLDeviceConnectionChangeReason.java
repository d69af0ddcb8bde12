/*
 * Connect and disconnect events, each paired with a cause; only connects have a
 * configuration-update cause.
 */
package com.fenterio.commerce.datatype;

/**
 * Why a device connected or disconnected.
 */
public enum ECLDeviceConnectionChangeReason {
    CONNECTED_UNKNOWN,
    CONNECTED_DAILY_REBOOT,
    CONNECTED_SWITCH_DEVICE,
    CONNECTED_CONFIGURATION_UPDATE,
    DISCONNECTED_UNKNOWN,
    DISCONNECTED_DAILY_REBOOT,
    DISCONNECTED_SWITCH_DEVICE
}
