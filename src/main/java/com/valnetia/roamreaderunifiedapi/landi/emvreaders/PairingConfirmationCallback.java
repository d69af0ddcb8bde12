package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;

/**
 * The client's answer to a shown LED sequence, passed to the MOBY5500 manager: confirm sends the
 * confirm-sequence command, cancel the cancel-sequence command, restart asks for a new sequence.
 */
class PairingConfirmationCallback implements LedPairingConfirmationCallback {

    private final MOBY5500DeviceManager deviceManager;

    PairingConfirmationCallback(MOBY5500DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void confirm() {
        deviceManager.hasPendingAids();
    }

    @Override
    public void cancel() {
        deviceManager.clearCachedResponses();
    }

    @Override
    public void restart() {
        deviceManager.restartLedSequence();
    }
}
