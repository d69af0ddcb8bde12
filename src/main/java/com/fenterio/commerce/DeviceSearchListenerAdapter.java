/*
 * Forwards device-search events to whichever listener it was given. When the newer
 * ECLFindDevicesListener is present, each event goes to it unchanged; otherwise each event is
 * translated for the deprecated ECLDevicesSearchingListener. Every callback is posted on the
 * dispatcher, so the caller returns before the listener runs.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionMethod;
import com.fenterio.commerce.datatype.ECLConnectionType;

import nornelin.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

class DeviceSearchListenerAdapter implements ECLFindDevicesListener {

    private ECLDevicesSearchingListener deprecatedListener;

    private ECLFindDevicesListener listener;

    private ECLDispatcher dispatcher;

    DeviceSearchListenerAdapter(
            ECLDevicesSearchingListener deprecatedListener,
            ECLFindDevicesListener listener,
            ECLDispatcher dispatcher) {
        this.deprecatedListener = deprecatedListener;
        this.listener = listener;
        this.dispatcher = dispatcher;
    }

    @Override
    public Context getApplicationContext() {
        // With only the deprecated listener there is no context to give, so null is returned.
        return listener != null ? listener.getApplicationContext() : null;
    }

    @Override
    public void uponSearchingDevices(final EnumSet<ECLConnectionType> connectionTypes) {
        if (listener != null) {
            dispatcher.postRunnable(() -> listener.uponSearchingDevices(connectionTypes));
        } else {
            // The deprecated callback takes a single method, so any set containing IP, such as
            // {BT, IP}, becomes INET and a set without IP becomes UNKNOWN.
            dispatcher.postRunnable(() -> deprecatedListener.uponSearchingDevice(
                    connectionTypes.contains(ECLConnectionType.IP)
                            ? ECLConnectionMethod.INET
                            : ECLConnectionMethod.UNKNOWN
            ));
        }
    }

    @Override
    public void devicesSearchFound(String serialNumber, ECLConnectionType linkType) {
        if (listener != null) {
            dispatcher.postRunnable(() -> listener.devicesSearchFound(serialNumber, linkType));
        } else {
            final ECLDeviceConnectionType connType = toDeviceConnectionType(linkType);
            dispatcher.postRunnable(() -> deprecatedListener.devicesSearchFound(serialNumber, connType));
        }
    }

    @Override
    public void devicesSearchDone(List<ECLFindDevicesSearchResult> deviceSearchResults) {
        if (listener != null) {
            dispatcher.postRunnable(() -> listener.devicesSearchDone(deviceSearchResults));
        } else {
            // The conversion runs on the calling thread and only the delivery is posted, so the
            // listener receives the already converted list.
            List<ECLDeviceSearchResult> devicesFound = new ArrayList<>();

            for (ECLFindDevicesSearchResult searchResult : deviceSearchResults) {
                devicesFound.add(toDeviceSearchResult(searchResult));
            }

            dispatcher.postRunnable(() -> deprecatedListener.devicesSearchDone(devicesFound));
        }
    }

    private ECLDeviceConnectionType toDeviceConnectionType(ECLConnectionType linkType) {
        // Only BT maps to WIRELESS; every other type, IP included, falls through to WIRED.
        // linkType must not be null, because a switch on a null enum throws.
        switch (linkType) {
            case BT:
                return ECLDeviceConnectionType.WIRELESS;
        }

        return ECLDeviceConnectionType.WIRED;
    }

    private ECLDeviceSearchResult toDeviceSearchResult(ECLFindDevicesSearchResult searchResult) {
        ECLDeviceSearchResult deprecatedResult = new ECLDeviceSearchResult(searchResult.getName());

        // Each connection type is translated and added, so a device found over BT and IP gets both
        // WIRELESS and WIRED.
        for (ECLConnectionType connectionType : searchResult.getConnectionTypes()) {
            deprecatedResult.addConnectionType(toDeviceConnectionType(connectionType));
        }

        return deprecatedResult;
    }
}
