/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had: link parameters used when opening a reader.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothCommParam;

public class CommParameter {

    public enum CommParamType {
        TYPE_BLUETOOTH
    }

    private final BluetoothCommParam bluetoothCommParam;
    private final CommParamType type;

    public CommParameter(BluetoothCommParam bluetoothCommParam, CommParamType type) {
        this.bluetoothCommParam = bluetoothCommParam;
        this.type = type;
    }

    public CommParamType getType() {
        return type;
    }
}
