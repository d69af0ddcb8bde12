/*
 * Value holder for a reader's connection state, charge level, battery charge level state and
 * charging state, set once by the package-private constructor and read through getters; equals
 * compares all four fields.
 */
package com.fenterio.commerce;

import java.util.Objects;

class CardReaderDeviceStatus {
    private ECLDeviceConnectionState connectionStatus;
    /**
     * Boxed, so it may be null; equals treats two null levels as equal.
     */
    private Long chargeLevel;
    private ECLDeviceBatteryChargeLevelState batteryChargeLevel;
    private ECLDeviceBatteryChargingState batteryChargingState;

    CardReaderDeviceStatus( ECLDeviceConnectionState connectionStatus, Long chargeLevel, ECLDeviceBatteryChargeLevelState batteryLevel, ECLDeviceBatteryChargingState batteryChargingState ) {
        this.connectionStatus = connectionStatus;
        this.chargeLevel = chargeLevel;
        this.batteryChargeLevel = batteryLevel;
        this.batteryChargingState = batteryChargingState;
    }

    public ECLDeviceConnectionState getConnectionStatus() { return connectionStatus; }
    public Long getChargeLevel() { return chargeLevel; }
    public ECLDeviceBatteryChargeLevelState getBatteryLevel() { return batteryChargeLevel; }
    public ECLDeviceBatteryChargingState getBatteryChargingState() { return batteryChargingState; }

    @Override
    public boolean equals( Object object ) {
        // The do/while(false) lets each mismatch break to the single return false below.
        do {
            if (object == this) return true;
            if (object == null) return false;
            if (!( object instanceof CardReaderDeviceStatus )) return false;

            CardReaderDeviceStatus other = (CardReaderDeviceStatus) object;
            // The other three fields are compared by reference; chargeLevel uses Objects.equals
            // because two Long objects holding the same value, such as 1000, need not be the same
            // object.
            if (other.connectionStatus != this.connectionStatus) {
                break;
            } else if (!Objects.equals(other.chargeLevel, this.chargeLevel)) {
                break;
            } else if (other.batteryChargeLevel != this.batteryChargeLevel) {
                break;
            } else if (other.batteryChargingState != this.batteryChargingState) {
                break;
            } else return true;
        } while (false);

        return false;
    }
}
