/*
 * Integer codes for serial-link settings (auto-detect, baud rate, data bits, parity, stop bits,
 * flow control) and for choosing the communication interface.
 */
package com.alnolix.rba_sdk;

public class Comm_Settings_Constants
{
	/*==================
	 * Auto detect
	 */
	public static final int AutoDetect_OFF = 0;
	public static final int AutoDetect_ON = 1;

	/*==================
	 * Baudrate 
	 */
	public static final int BaudRate_1200 = 1200;
	/**
	 * Each baud-rate code equals its bits-per-second value, so it can be passed on as the rate
	 * itself.
	 */
	public static final int BaudRate_2400 = 2400;
	public static final int BaudRate_4800 = 4800;
	public static final int BaudRate_9600 = 9600;
	public static final int BaudRate_19200 = 19200;
	public static final int BaudRate_38400 = 38400;
	public static final int BaudRate_57600 = 57600;
	public static final int BaudRate_115200 = 115200;

	/*==================
	 * Data Bits
	 */
	public static final int DataBits7 = 7;
	public static final int DataBits8 = 8;

	/*==================
	 * Parity
	 */
	public static final int ParityNone = 0;
	/**
	 * Parity codes run 0 to 2, distinct from the literal counts used for data and stop bits.
	 */
	public static final int ParityOdd = 1;
	public static final int ParityEven = 2;

	/*==================
	 * Stop Bits 
	 */
	public static final int StopBits1 = 1;
	public static final int StopBits2 = 2;

	/*==================
	 * Flow CTRL 
	 */
	public static final int FlowCtrl_None = 0;
	public static final int FlowCtrl_Xon_Xoff = 1;
	public static final int FlowCtrl_HW = 2;

	/*==================
	 * Interface 
	 */
	public static final int BLUETOOTH_INTERFACE = 3;
	public static final int SERIAL_INTERFACE    = 1;
	public static final int USB_HID_INTERFACE   = 2;
	/**
	 * Interface codes are not in declaration order, and no constant uses 4.
	 */
	public static final int TCPIP_INTERFACE     = 0;
	public static final int SSL_TCPIP_INTERFACE = 5;
	public static final int USB_CDC_INTERFACE   = 6;
	public static final int MOCK_INTERFACE      = 7;
	/**
	 * These two are not final, so their values can be reassigned at runtime and cannot serve as
	 * switch case labels.
	 */
	public static       int USB_INTERFACE       = 8;
	public static       int BLUETOOTH_SERVER_INTERFACE       = 9;
}
