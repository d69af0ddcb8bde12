package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import java.util.List;

/**
 * The client side of LED pairing: shown the reader's LED sequence to confirm, then told the
 * outcome.
 */
public interface LedPairingCallback {
    void confirmLedSequence(List<LedSequence> ledSequence, LedPairingConfirmationCallback confirmationCallback);

    void success();

    void fail();

    void canceled();

    void notSupported();
}
