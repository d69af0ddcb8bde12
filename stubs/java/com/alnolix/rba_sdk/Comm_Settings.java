/*
 * Stand-in for the vendor RBA SDK's Comm_Settings (the real one ships with the native RBA SDK and
 * is not available here). A plain carrier read by the native connect call; values as in
 * Comm_Settings_Constants.
 */
package com.alnolix.rba_sdk;

public class Comm_Settings {
    public int Interface_id;
    public int AutoDetect;
    public int BaudRate;
    public int DataBits;
    public int Parity;
    public int StopBits;
    public int FlowControl;
    public String Com_Port;
    public String BT_Name;
    public String IP_Address;
    public String Port_Num;
}
