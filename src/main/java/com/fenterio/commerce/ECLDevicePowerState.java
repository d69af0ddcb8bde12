/*
 * Immutable pair of a device's battery charge and its charging state, as passed to
 * ECLDeviceStatusListener.devicePowerStateChanged.
 */
package com.fenterio.commerce;

/**
 * A device's power: its battery charge and whether it is charging.
 */
public class ECLDevicePowerState {
    private final ECLDeviceBatteryChargeLevel batteryChargeLevel;
    private final ECLDeviceBatteryChargingState batteryChargingState;

    /**
     * Both values are stored as given, and null is not rejected.
     */
    public ECLDevicePowerState(ECLDeviceBatteryChargeLevel batteryChargeLevel, ECLDeviceBatteryChargingState batteryChargingState) {
        this.batteryChargeLevel = batteryChargeLevel;
        this.batteryChargingState = batteryChargingState;
    }

    public ECLDeviceBatteryChargingState getBatteryChargingState() {
        return batteryChargingState;
    }
}
