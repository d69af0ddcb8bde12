/*
 * Callback whose only event reports that audio jack pairing is unsupported.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface AudioJackPairingListenerWithDevice {
    void onPairNotSupported();
}
