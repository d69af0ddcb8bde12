/*
 * Outcome of turning a device on: success, failure message, or unsupported.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface TurnOnDeviceCallback {
    void success();

    void failed(String message);

    void notSupported();
}
