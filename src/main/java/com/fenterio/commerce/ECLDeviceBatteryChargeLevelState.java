package com.fenterio.commerce;

/**
 * Battery charge level of a device. UNSET means the device gave no level.
 */
public enum ECLDeviceBatteryChargeLevelState {
    FULL,
    GOOD,
    LOW,
    CRITICAL,
    UNKNOWN,
    UNSET
}
