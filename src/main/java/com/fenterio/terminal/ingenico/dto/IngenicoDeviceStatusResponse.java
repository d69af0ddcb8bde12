/*
 * Wraps one DeviceStatusInformation snapshot. The field stays null until the setter is called.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoDeviceStatusResponse {

	private DeviceStatusInformation deviceStatusInformation;

	public DeviceStatusInformation getDeviceStatusInformation() {
		return deviceStatusInformation;
	}

	public void setDeviceStatusInformation(DeviceStatusInformation deviceStatusInformationParam) {
		this.deviceStatusInformation = deviceStatusInformationParam;
	}

}
