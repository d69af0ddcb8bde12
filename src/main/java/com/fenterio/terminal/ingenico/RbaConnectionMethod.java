/*
 * Enumerates the ways an RBA connection can be made; the constants carry no data.
 */
package com.fenterio.terminal.ingenico;

public enum RbaConnectionMethod {

	USB_SERIAL,

	USB_HID,

	USB,

	BLUETOOTH_SERIAL,

	BLUETOOTH,

	BLUETOOTH_PCL,

	INET
}
