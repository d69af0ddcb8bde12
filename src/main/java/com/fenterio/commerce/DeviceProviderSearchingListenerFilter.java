/*
 * Passes device search callbacks through to another listener, but drops found and done results
 * that belong to a search other than the current one. The filter is bound to one search id at
 * construction and compares it with the devices object's current id each time a result arrives.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceType;

import nornelin.content.Context;

import java.util.EnumSet;

public class DeviceProviderSearchingListenerFilter<DeviceType extends ECLDeviceInterface> implements DeviceProviderSearchingListener<DeviceProvider<DeviceType>> {
    private int filterId;
    private Devices<DeviceType> devices;
    private DeviceProviderSearchingListener<DeviceProvider<DeviceType>> listener;

    DeviceProviderSearchingListenerFilter(int ID, Devices<DeviceType> devices, DeviceProviderSearchingListener<DeviceProvider<DeviceType>> listener) {
        this.filterId = ID;
        this.devices = devices;
        this.listener = listener;
    }

    /**
     * The context lookup and the search-start notice pass straight through, with no search id
     * check.
     */
    @Override
    public Context getApplicationContext() {
        return listener.getApplicationContext();
    }

    @Override
    public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
        listener.uponSearchingDevices(connectionTypes);
    }

    @Override
    public void deviceProviderSearchFound(DeviceProvider<DeviceType> provider, String name, ECLConnectionType connection, ECLDeviceType deviceType) {
        // Example: a filter made with ID 3 forwards nothing once devices reports search id 4, so
        // late results from search 3 never reach the listener.
        if (devices.getSearchId() != filterId) return;
        listener.deviceProviderSearchFound(provider, name, connection, deviceType);
    }

    @Override
    public void deviceProviderSearchDone(DeviceProvider<DeviceType> provider) {
        if (devices.getSearchId() != filterId) return;
        listener.deviceProviderSearchDone(provider);
    }
}
