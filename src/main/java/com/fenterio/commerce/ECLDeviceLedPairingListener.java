package com.fenterio.commerce;

import java.util.List;

/**
 * Pairing listener for devices that pair by an LED sequence: the sequence shown on the device is
 * handed over with the means to confirm or reject it.
 */
public interface ECLDeviceLedPairingListener extends ECLDevicePairingListener {
    @SuppressWarnings("rawtypes")
    void deviceLedPairingSequence(ECLDeviceInterface device, List ledSequence,
            ECLLedDevicePairingConfirmationInterface confirmation);
}
