package com.fenterio.commerce;

/**
 * Given with an LED pairing sequence: the application confirms that the reader shows the same
 * sequence, cancels the pairing, or asks for the sequence again.
 */
public interface ECLLedDevicePairingConfirmationInterface {

    void restartLedPairingSequence();

    void confirm();

    void cancel();
}
