/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (that library is not served by the
 * registries reachable here). Only the members the PCL USB thread calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Reads into dest; returns the number of bytes read, 0 on timeout. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Writes src; returns the number of bytes written. */
    int write(byte[] src, int timeoutMillis) throws IOException;
}
