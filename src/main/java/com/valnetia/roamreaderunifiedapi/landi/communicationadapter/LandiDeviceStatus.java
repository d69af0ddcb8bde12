/*
 * Maps the integer status codes of a device-open attempt to named constants, with UNKNOWN for any
 * value that no constant carries.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

public enum LandiDeviceStatus {
    OPEN_DEVICE_AUDIO_RECORDFAILED(2),
    OPEN_DEVICE_AUDIO_TRACK_FAILED(1),
    OPEN_DEVICE_FAILED(-1),
    OPEN_DEVICE_FAILED_2(-2),
    OPEN_DEVICE_FAILED_3(-3),
    OPEN_DEVICE_SHAKE_FAILED(3),
    OPEN_DEVICE_SUCCESS(0),
    UNKNOWN(99);

    private final int errorValue;

    LandiDeviceStatus(int value) {
        errorValue = value;
    }

    /**
     * Linear search over values(); for example getEnum(-2) returns OPEN_DEVICE_FAILED_2, and
     * getEnum(7) returns UNKNOWN.
     */
    public static LandiDeviceStatus getEnum(int value) {
        for (LandiDeviceStatus status : LandiDeviceStatus.values()) {
            if (value == status.getErrorValue()) {
                return status;
            }
        }

        return UNKNOWN;
    }

    public int getErrorValue() {
        return errorValue;
    }
}
