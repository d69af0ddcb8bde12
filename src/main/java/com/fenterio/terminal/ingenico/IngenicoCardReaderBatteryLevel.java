package com.fenterio.terminal.ingenico;

/**
 * Battery level bands. getBatteryLevel() is the lowest charge percentage of the band.
 */
public enum IngenicoCardReaderBatteryLevel {
    UNSET(-1),
    UNKNOWN(-1),
    CRITICAL(0),
    LOW(20),
    GOOD(50),
    FULL(90);

    private final long batteryLevel;

    IngenicoCardReaderBatteryLevel(long batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getBatteryLevel() {
        return batteryLevel;
    }
}
