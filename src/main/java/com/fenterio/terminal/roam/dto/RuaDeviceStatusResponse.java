/*
 * Wraps a single device status snapshot as the result of a status query; the wrapped value is
 * fixed at construction and may be null.
 */
package com.fenterio.terminal.roam.dto;

public class RuaDeviceStatusResponse {

    private final RuaDeviceStatusInformation deviceStatusInformation;

    public RuaDeviceStatusResponse(RuaDeviceStatusInformation deviceStatusInformation) {
        this.deviceStatusInformation = deviceStatusInformation;
    }

    public RuaDeviceStatusInformation getDeviceStatusInformation() {
        return deviceStatusInformation;
    }
}
