package com.fenterio.commerce;

/**
 * A device's battery charge: the raw level the device reported (may be null) and its coarse state.
 */
public class ECLDeviceBatteryChargeLevel {
    private final Long level;
    private final ECLDeviceBatteryChargeLevelState state;

    public ECLDeviceBatteryChargeLevel(Long level, ECLDeviceBatteryChargeLevelState state) {
        this.level = level;
        this.state = state;
    }

    public ECLDeviceBatteryChargeLevelState getState() {
        return state;
    }
}
