package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Reader models. The hardware type is the model name as the reader reports it in its version
 * block (ReadVersion), matched without regard to case or trailing padding.
 */
public enum DeviceType {
    MOBY3000("MOBY3000"),
    MOBY5500("MOBY5500"),
    MOBY6500("MOBY6500"),
    MOBY8500("MOBY8500"),
    RP350x("RP350X"),
    RP450c("RP450C"),
    RP45BT("RP45BT"),
    RP45USB("RP45USB"),
    RP750x("RP750X"),
    UNKNOWN("");

    private final String hardwareType;

    DeviceType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    public static DeviceType getDeviceType(String hardwareType) {
        if (hardwareType == null) {
            return UNKNOWN;
        }
        String type = hardwareType.trim();
        for (DeviceType deviceType : values()) {
            if (deviceType != UNKNOWN && deviceType.hardwareType.equalsIgnoreCase(type)) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }
}
