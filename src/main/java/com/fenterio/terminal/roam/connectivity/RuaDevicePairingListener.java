/*
 * Pairing progress callbacks without an LED step: started, succeeded, or failed with its error.
 */
package com.fenterio.terminal.roam.connectivity;

import com.fenterio.terminal.roam.error.RuaWrapperError;

public interface RuaDevicePairingListener {
    void devicePairingStarted();

    void devicePairingSucceeded();

    void devicePairingFailed(RuaWrapperError error);
}
