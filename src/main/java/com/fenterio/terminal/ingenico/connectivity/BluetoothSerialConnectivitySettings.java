/*
 * Bluetooth variant of the serial-port settings: it reuses the port queue of
 * SerialConnectivitySettings, fills it from the Bluetooth device groups, and reports a BT
 * connection type with its own delays.
 */
package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;

import nornelin.hardware.Connections;

/**
 * Ingenico: Interface class for Bluetooth Serial connections
 */
public class BluetoothSerialConnectivitySettings extends SerialConnectivitySettings {

    private static final int DEFAULT_DELAY = 30;
    private static final int DEFAULT_TIMEOUT = 70;

    @Override
    public int getReconnectDelayForShortUpdate() {
        return DEFAULT_DELAY;
    }

    @Override
    protected int getDefaultReconnectDelay() {
        return DEFAULT_TIMEOUT;
    }

    @Override
    public void retrieveConnectionInformation(Connections connections) {
        // With autodetect on the queue is left untouched, so no ports are lined up for
        // refreshConnectionInformation.
        if (! useAutoDetect() && connections != null) {
            this.connections = connections.getSerialConnectionsForDeviceGroups(bluetoothDeviceGroups);
        }
    }

    @Override
    public ECLConnectionType getECLConnectionType() {
        return ECLConnectionType.BT;
    }

    public BluetoothSerialConnectivitySettings(boolean autoDetect, String comPort) {
        super(autoDetect, comPort, RbaConnectionMethod.BLUETOOTH_SERIAL);
    }
}
