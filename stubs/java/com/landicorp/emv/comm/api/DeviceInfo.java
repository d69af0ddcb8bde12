/*
 * Stand-in for the reader vendor's communication library (com.landicorp.emv.comm.api), which
 * can't be had: one reader found by a search.
 */
package com.landicorp.emv.comm.api;

public class DeviceInfo {

    private final CommunicationManagerBase.DeviceCommunicationChannel devChannel;
    private final String name;
    private final String identifier;
    private final short rssi;

    public DeviceInfo(CommunicationManagerBase.DeviceCommunicationChannel devChannel, String name, String identifier, short rssi) {
        this.devChannel = devChannel;
        this.name = name;
        this.identifier = identifier;
        this.rssi = rssi;
    }

    public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
        return devChannel;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public short getRSSI() {
        return rssi;
    }
}
