/*
 * Holds one snapshot of the reader's link and battery state, set once in the constructor and never
 * changed afterwards. The battery band and the raw charge percentage are stored separately. A
 * caller can derive the band from the percentage with batteryLevelOf or pass one in directly, and
 * the two values are not checked against each other.
 */
package com.fenterio.terminal.roam.dto;

/**
 * The reader's link and battery state.
 */
public class RuaDeviceStatusInformation {

    public enum ConnectionStatus {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        UNKNOWN
    }

    public enum BatteryLevel {
        FULL,
        GOOD,
        LOW,
        CRITICAL,
        UNKNOWN
    }

    public enum ChargingState {
        CHARGING,
        CHARGING_USB,
        CHARGING_AC,
        DISCHARGING,
        UNKNOWN
    }

    private final ConnectionStatus connectionStatus;
    private final BatteryLevel batteryLevel;
    private final ChargingState batteryChargingState;
    /**
     * This is a boxed Long, so the percentage can be null when none is known; batteryLevelOf maps
     * that null to UNKNOWN.
     */
    private final Long chargeLevel;

    public RuaDeviceStatusInformation(ConnectionStatus connectionStatus, BatteryLevel batteryLevel,
                                      ChargingState batteryChargingState, Long chargeLevel) {
        this.connectionStatus = connectionStatus;
        this.batteryLevel = batteryLevel;
        this.batteryChargingState = batteryChargingState;
        this.chargeLevel = chargeLevel;
    }

    /**
     * The battery level band of a charge level in percent: 80 and up full, 40 and up good, 15 and
     * up low, below that critical; null gives UNKNOWN.
     */
    public static BatteryLevel batteryLevelOf(Long percent) {
        // Negative percentages also count as unknown. For example, -1 gives UNKNOWN, 50 fails the
        // 80 test and gives GOOD, and 120 is not capped, so it gives FULL.
        if (percent == null || percent < 0) {
            return BatteryLevel.UNKNOWN;
        }
        if (percent >= 80) {
            return BatteryLevel.FULL;
        }
        if (percent >= 40) {
            return BatteryLevel.GOOD;
        }
        if (percent >= 15) {
            return BatteryLevel.LOW;
        }
        return BatteryLevel.CRITICAL;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public BatteryLevel getBatteryLevel() {
        return batteryLevel;
    }

    public ChargingState getBatteryChargingState() {
        return batteryChargingState;
    }

    public Long getChargeLevel() {
        return chargeLevel;
    }
}
