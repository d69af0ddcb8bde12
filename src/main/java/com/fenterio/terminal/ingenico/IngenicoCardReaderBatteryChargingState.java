package com.fenterio.terminal.ingenico;

/**
 * Battery charging state of a mobile reader. The id is the M07 charging status value it matches.
 */
public enum IngenicoCardReaderBatteryChargingState {
    UNSET(""),
    UNKNOWN(""),
    DISCHARGING("0"),
    CHARGING("1"),
    CHARGING_USB("2"),
    CHARGING_AC("3");

    private final String id;

    IngenicoCardReaderBatteryChargingState(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
