/*
 * USB serial variant of the serial settings: it fills the port queue from the RBA device groups,
 * reports a USB connection type, and raises the SDK send and receive timeouts.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.alnolix.rba_sdk.Comm_Timeout;

import nornelin.hardware.Connections;

/**
 * Interface class for USB Serial connections
 */
public class UsbSerialConnectivitySettings extends SerialConnectivitySettings {

    private static final int DEFAULT_TIMEOUT = 25001;
    private static final int DEFAULT_DELAY = 85;

    public UsbSerialConnectivitySettings(boolean autoDetect, String comPort) {
        super(autoDetect, comPort, RbaConnectionMethod.USB_SERIAL);
    }

    @Override
    protected Comm_Timeout createCommTimeout() {
        // Starts from the parent's timeout object and overrides only the send and receive values,
        // leaving every other field as the parent set it.
        Comm_Timeout crmTimeout = super.createCommTimeout();
        crmTimeout.sendTimeOut = DEFAULT_TIMEOUT;
        crmTimeout.receiveTimeOut = DEFAULT_TIMEOUT;
        return crmTimeout;
    }

    @Override
    public void retrieveConnectionInformation(Connections connections) {
        // Ports are listed only when autodetect is off, since the autodetect path in
        // convertToCommSettings ignores any port name.
        if (! useAutoDetect() && connections != null) {
            this.connections = connections.getSerialConnectionsForDeviceGroups(rbaDeviceGroups);
        }
    }

    @Override
    public ECLConnectionType getECLConnectionType() {
        return ECLConnectionType.USB;
    }

    @Override
    public int getReconnectDelayForShortUpdate() {
        return DEFAULT_DELAY;
    }
}
