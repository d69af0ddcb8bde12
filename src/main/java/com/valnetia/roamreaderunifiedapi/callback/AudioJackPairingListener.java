/*
 * Callback with one event: audio jack pairing is not supported.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface AudioJackPairingListener {
    void onPairNotSupported();
}
