/*
 * Process-wide holder for the device information that callers last stored. hasUppDevice reports
 * false until information has been set.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;

public class IngenicoDeviceState {

	/**
	 * Created eagerly when the class loads, so the null check in getInstance only matters if this
	 * field were ever cleared.
	 */
	private static IngenicoDeviceState instance = new IngenicoDeviceState();
	
	public static IngenicoDeviceState getInstance() {
		if (instance == null) {
			instance = new IngenicoDeviceState();
		}
		return instance;
	}
	
	private IngenicoDeviceInformation deviceInformation = null;

	public IngenicoDeviceInformation getDeviceInformation() {
		return this.deviceInformation;
	}
	
	public boolean hasUppDevice() {
		// The null check lets callers ask about the device before any information has been stored,
		// without an exception.
		return (this.deviceInformation != null) && this.deviceInformation.isUppDevice();
	}

	public void setDeviceInformation(IngenicoDeviceInformation deviceInformation) {
		this.deviceInformation = deviceInformation;
	}
	
	private IngenicoDeviceState()  {
		
	}
	
}
