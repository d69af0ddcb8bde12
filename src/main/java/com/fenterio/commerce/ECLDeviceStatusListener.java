package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.List;

/**
 * Receives the connection and power state of a device, and the results of refreshing its status.
 */
public interface ECLDeviceStatusListener {
    void deviceConnectionStateChanged(ECLDeviceInterface device, ECLDeviceConnectionState connectionState);

    void devicePowerStateChanged(ECLDeviceInterface device, ECLDevicePowerState powerState);

    void refreshStatusDidFail(ECLDeviceInterface device, List<ECCError> errors);

    void refreshStatusDidComplete();
}
