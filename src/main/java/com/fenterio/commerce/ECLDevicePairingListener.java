package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the progress and result of pairing a device.
 */
public interface ECLDevicePairingListener {
    void devicePairingSucceeded(ECLDeviceInterface device);

    void devicePairingFailed(ECLDeviceInterface device, ECCError error);

    void devicePairingProgress(ECLDeviceInterface device, ECLTransactionProgress progress);
}
