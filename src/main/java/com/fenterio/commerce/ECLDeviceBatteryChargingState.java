package com.fenterio.commerce;

/**
 * Whether and how a device battery is charging. UNSET means the device gave no state.
 */
public enum ECLDeviceBatteryChargingState {
    CHARGING,
    CHARGING_USB,
    CHARGING_AC,
    DISCHARGING,
    UNKNOWN,
    UNSET
}
