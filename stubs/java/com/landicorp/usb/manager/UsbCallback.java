/*
 * Stand-in for the reader vendor's USB library (com.landicorp.usb.manager), which can't be had:
 * frames and errors read from the USB reader.
 */
package com.landicorp.usb.manager;

public interface UsbCallback {
    void onReceive(byte type, int length, byte[] data);

    void onError(int errorCode);
}
