/*
 * Registers the client's pairing callback on the manager as soon as this object is constructed,
 * before any reply arrives. The command's outcome then drives it. A success hands the reply bytes
 * to the manager to request confirmation, while a timeout or error ends pairing through fail.
 * Progress and suspended events are ignored.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * Result of the start-LED-sequence command: the client's pairing callback becomes the pending
 * one, the reader's LED sequence goes to it for confirmation; an error ends pairing as failed.
 */
class StartPairingCallback implements CommandCallback {

    private static final String TAG = "StartPairingCallback";

    private final MOBY5500DeviceManager deviceManager;

    StartPairingCallback(MOBY5500DeviceManager deviceManager, LedPairingCallback pairingCallback) {
        this.deviceManager = deviceManager;
        // Written into the manager's shared field at construction, replacing any earlier pending
        // callback. Other code that reads pairingCallback sees this one from then on.
        deviceManager.pairingCallback = pairingCallback;
    }

    @Override
    public void onCommandSent(Command command, String message) {
        LogUtils.write(TAG, "onCommandSent::" + command);
    }

    @Override
    public void onCommandTimeout(Command command, String message) {
        LogUtils.write(TAG, "onCommandTimeout::" + command);
        fail();
    }

    @Override
    public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
        LogUtils.write(TAG, "onError::" + errorCode + "::" + message);
        fail();
    }

    @Override
    public void onProgress(Command command, ProgressMessage progressMessage, String data) {
    }

    @Override
    public void onSuccess(Command command, byte[] data) {
        deviceManager.requestConfirmation(data);
    }

    @Override
    public void onSuspended(Command command) {
    }

    private void fail() {
        LedPairingCallback pending = deviceManager.pairingCallback;
        if (pending != null) {
            // Cleared before calling fail, so the client is told only once. A later timeout or
            // error then finds null and does nothing, as it also does after other code has cleared
            // the field.
            deviceManager.pairingCallback = null;
            pending.fail();
        }
    }
}
