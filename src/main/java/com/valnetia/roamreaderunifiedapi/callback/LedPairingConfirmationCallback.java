package com.valnetia.roamreaderunifiedapi.callback;

/**
 * The answer to a shown LED sequence: it matches, it doesn't (cancel), or show a new one.
 */
public interface LedPairingConfirmationCallback {
    void confirm();

    void cancel();

    void restart();
}
