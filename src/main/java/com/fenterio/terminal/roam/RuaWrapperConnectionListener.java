/*
 * Connection callbacks: a successful connect brings the reader's device information, and a failed
 * one brings its error.
 */
package com.fenterio.terminal.roam;

import com.fenterio.terminal.roam.dto.RuaDeviceInformation;
import com.fenterio.terminal.roam.error.RuaWrapperError;

public interface RuaWrapperConnectionListener {
    void onDeviceConnect(RuaDeviceInformation deviceInformation);

    void onDeviceConnectFailure(RuaWrapperError error);

    void onDeviceDisconnect();
}
