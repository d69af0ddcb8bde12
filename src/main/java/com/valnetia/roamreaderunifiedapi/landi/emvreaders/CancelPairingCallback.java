/*
 * Treats every final outcome of the command (success, error or timeout) alike. It asks the manager
 * to post a release status and reports pairing canceled only when that call returns true. Progress
 * and suspended events are ignored.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * Result of the cancel-LED-sequence command: once the reader has taken it (or can't be reached
 * any more), the pending pairing is reported as canceled.
 */
class CancelPairingCallback implements CommandCallback {

    private static final String TAG = "CancelPairingCallback";

    private final MOBY5500DeviceManager deviceManager;

    CancelPairingCallback(MOBY5500DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void onCommandSent(Command command, String message) {
        LogUtils.write(TAG, "onCommandSent::" + command);
    }

    @Override
    public void onCommandTimeout(Command command, String message) {
        // A timeout also counts as canceled, though unlike an error it writes no log line.
        canceled();
    }

    @Override
    public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
        LogUtils.write(TAG, "onError::" + errorCode + "::" + message);
        canceled();
    }

    @Override
    public void onProgress(Command command, ProgressMessage progressMessage, String data) {
    }

    @Override
    public void onSuccess(Command command, byte[] data) {
        canceled();
    }

    @Override
    public void onSuspended(Command command) {
    }

    private void canceled() {
        // The cancel notice depends on postReleaseStatus returning true. When it returns false,
        // the client hears nothing from this callback.
        if (deviceManager.postReleaseStatus()) {
            deviceManager.notifyPairingCanceled();
        }
    }
}
