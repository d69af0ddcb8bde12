package com.fenterio.commerce;

/**
 * A device the SDK can find, select, pair and watch: a card reader, printer or check reader.
 */
public interface ECLDeviceInterface {

    boolean isNameEqual(String name);

    void deviceWillBeReleased();

    boolean isCapableOfPairing();

    void pair(ECLDevicePairingListener listener);

    void addDevicePairingListener(ECLDevicePairingListener listener);

    void addStatusListener(ECLDeviceStatusListener listener);

    void removeStatusListener(ECLDeviceStatusListener listener);

    void refreshStatus();
}
