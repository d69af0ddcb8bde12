/*
 * Stand-in for the reader vendor's Bluetooth link library (com.landicorp.liu.comm.api), which
 * can't be had: the Bluetooth link setting given when opening a reader.
 */
package com.landicorp.liu.comm.api;

public class BluetoothCommParam {

    private final short value;

    public BluetoothCommParam(short value) {
        this.value = value;
    }
}
