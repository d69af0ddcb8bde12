package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceType;

import nornelin.content.Context;

import java.util.EnumSet;

/**
 * Receives the progress of a DeviceProvider search. P is the provider type that reports itself in
 * deviceProviderSearchFound / deviceProviderSearchDone.
 */
public interface DeviceProviderSearchingListener<P> {

    Context getApplicationContext();

    void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes);

    void deviceProviderSearchFound(P provider, String name, ECLConnectionType connection, ECLDeviceType deviceType);

    void deviceProviderSearchDone(P provider);
}
