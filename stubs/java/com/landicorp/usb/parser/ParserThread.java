/*
 * Stand-in for the reader vendor's USB library (com.landicorp.usb.parser), which can't be had:
 * the framing a USB reader is opened in.
 */
package com.landicorp.usb.parser;

public class ParserThread {

    public enum UsbMode {
        MODE_HID,
        MODE_TLV
    }

    private ParserThread() {
    }
}
