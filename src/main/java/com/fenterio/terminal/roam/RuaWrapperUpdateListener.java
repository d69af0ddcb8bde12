/*
 * Device update callbacks: the start names the UpdateType, and the outcome is success, failure
 * with an error, or a required manual reboot.
 */
package com.fenterio.terminal.roam;

import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.fenterio.terminal.roam.models.UpdateType;

public interface RuaWrapperUpdateListener {
    void onDeviceUpdateStarting(UpdateType updateType);

    void onDeviceUpdateSuccess();

    void onDeviceUpdateFailure(RuaWrapperError error);

    void onDeviceUpdateRequiresManualReboot();
}
