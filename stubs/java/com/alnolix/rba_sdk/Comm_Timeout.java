/*
 * Stand-in for the vendor RBA SDK's Comm_Timeout (the real one ships with the native RBA SDK and
 * is not available here). Connect, send and receive timeouts.
 */
package com.alnolix.rba_sdk;

public class Comm_Timeout {
    public int connectTimeOut;
    public int sendTimeOut;
    public int receiveTimeOut;
}
