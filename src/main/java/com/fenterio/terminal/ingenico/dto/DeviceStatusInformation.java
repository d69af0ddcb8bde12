/*
 * Holds one snapshot of a card reader's status: the connection indicator, battery charging state
 * and battery level as enum values, plus a numeric charge level. Each field is a plain mutable
 * property with no validation, and all four stay null until their setter is called.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoCardReaderBatteryChargingState;
import com.fenterio.terminal.ingenico.IngenicoCardReaderBatteryLevel;
import com.fenterio.terminal.ingenico.IngenicoCardReaderConnectionIndicator;

public class DeviceStatusInformation {

	private IngenicoCardReaderConnectionIndicator connectionStatus;
	private IngenicoCardReaderBatteryChargingState batteryChargingState;
	private IngenicoCardReaderBatteryLevel batteryLevel;
	/**
	 * A boxed Long rather than a long, so null can stand for a charge level that was never set.
	 */
	private Long chargeLevel;

	public IngenicoCardReaderConnectionIndicator getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(IngenicoCardReaderConnectionIndicator connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public IngenicoCardReaderBatteryChargingState getBatteryChargingState() {
		return batteryChargingState;
	}

	public void setBatteryChargingState(IngenicoCardReaderBatteryChargingState batteryChargingState) {
		this.batteryChargingState = batteryChargingState;
	}

	public IngenicoCardReaderBatteryLevel getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(IngenicoCardReaderBatteryLevel batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public Long getChargeLevel() {
		return chargeLevel;
	}

	public void setChargeLevel(Long chargeLevel) {
		this.chargeLevel = chargeLevel;
	}


}
