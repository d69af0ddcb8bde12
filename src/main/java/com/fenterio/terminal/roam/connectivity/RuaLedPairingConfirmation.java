package com.fenterio.terminal.roam.connectivity;

/**
 * The answer to a shown LED pairing sequence.
 */
public interface RuaLedPairingConfirmation {
    void confirm();

    void cancel();

    void restartLedPairingSequence();
}
