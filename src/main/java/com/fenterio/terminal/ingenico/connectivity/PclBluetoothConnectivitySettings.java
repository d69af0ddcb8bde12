package com.fenterio.terminal.ingenico.connectivity;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;

/**
 * Ingenico: a Bluetooth reader reached through the PCL service's local bridge.
 */
public class PclBluetoothConnectivitySettings extends PclConnectivitySettings {

    public PclBluetoothConnectivitySettings() {
        super(RbaConnectionMethod.BLUETOOTH_PCL);
    }

    @Override
    public ECLConnectionType getECLConnectionType() {
        return ECLConnectionType.BT;
    }
}
