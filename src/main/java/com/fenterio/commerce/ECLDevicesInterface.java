/*
 * One contract for searching, selecting and watching devices of one kind; it is generic over the
 * device type, so card readers, printers and check readers share it. A search starts with
 * findDevices, findPairableDevices or findDevicesWithDisconnectOption and can be ended early with
 * stopFindingDevices. Results arrive through the listener passed in, and each search method
 * returns an ECCError.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;

import java.util.EnumSet;

/**
 * The devices of one kind known to an account (card readers, printers or check readers): searching
 * for them, selecting the one to use, and watching its status.
 */
public interface ECLDevicesInterface<DeviceType extends ECLDeviceInterface> {

    boolean hasDevice();

    DeviceType getSelectedDevice();

    /**
     * Takes the wired/wireless ECLDeviceConnectionType set, whereas selectDevice takes the
     * datatype ECLConnectionType set.
     */
    DeviceType setDeviceToUse(String newDeviceName, EnumSet<ECLDeviceConnectionType> connection);

    DeviceType selectDevice(String newDeviceName, EnumSet<ECLConnectionType> connection);

    /**
     * Overloads differ by listener: ECLDevicesSearchingListener is the older form, and
     * ECLFindDevicesListener reports ECLConnectionType values. enabledProviderTypes limits which
     * providers take part.
     */
    ECCError findDevices(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, int timeoutInSeconds);

    ECCError findDevices(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, EnumSet<ECLDeviceProviderType> enabledProviderTypes, int timeoutInSeconds);

    ECCError findDevices(ECLFindDevicesListener listener, boolean forceToDisconnect, int timeoutInSeconds);

    ECCError findPairableDevices(ECLDevicesSearchingListener listener, int timeoutInSeconds);

    ECCError findPairableDevices(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceProviderType> enabledProviderTypes, int timeoutInSeconds);

    ECCError findPairableDevices(ECLFindDevicesListener listener, int timeoutInSeconds);

    ECCError findDevicesWithDisconnectOption(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, boolean forceToDisconnect, int timeoutInSeconds);

    ECCError findDevicesWithDisconnectOption(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, EnumSet<ECLDeviceProviderType> enabledProviderTypes, boolean forceToDisconnect, int timeoutInSeconds);

    void stopFindingDevices();

    void applicationMovingToBackground();

    void applicationMovingToForeground();

    /**
     * Listeners added here belong to the collection, separate from those added on a single
     * ECLDeviceInterface.
     */
    void addStatusListener(ECLDeviceStatusListener listener);

    void removeStatusListener(ECLDeviceStatusListener listener);
}
