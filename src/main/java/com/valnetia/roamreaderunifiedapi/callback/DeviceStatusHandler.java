package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told when the reader link comes up, goes down, or fails with a message.
 */
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
