/*
 * Callbacks for device updates: a start notice with its UpdateType, success, a failure carrying an
 * IngenicoRbaWrapperError, and a reboot notice for each of three kinds of update.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.models.UpdateType;

public interface IngenicoRbaWrapperUpdateListener {
    void onDeviceRebootAfterEMVKeyUpdate();
    void onDeviceRebootAfterFenterioUpdate();
    void onDeviceRebootAfterFirmwareUpdate();
    void onDeviceUpdateFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onDeviceUpdateStarting(UpdateType updateType);
    void onDeviceUpdateSuccess();
}
