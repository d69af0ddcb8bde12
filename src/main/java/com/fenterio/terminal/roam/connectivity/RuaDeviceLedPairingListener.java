/*
 * Pairing callbacks with an LED check. deviceLedPairingSequence hands over the steps the reader
 * shows, plus a RuaLedPairingConfirmation to confirm, cancel or restart them. Start, success and
 * failure callbacks sit alongside it.
 */
package com.fenterio.terminal.roam.connectivity;

import com.fenterio.terminal.roam.error.RuaWrapperError;

import java.util.List;

public interface RuaDeviceLedPairingListener {
    /**
     * @param ledSequence the LED steps (com.valnetia.roamreaderunifiedapi.data.LedSequence) the reader shows
     */
    void deviceLedPairingSequence(List ledSequence, RuaLedPairingConfirmation confirmation);

    void devicePairingStarted();

    void devicePairingSucceeded();

    void devicePairingFailed(RuaWrapperError error);
}
