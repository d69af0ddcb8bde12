package com.fenterio.commerce;

/**
 * Update and reboot events of an RBA reader, already converted to commerce types by
 * RBAProxyUpdateListener.
 */
interface RBAUpdateListener {
    void onDeviceRebootAfterFenterioUpdate();

    void onDeviceRebootAfterEMVKeyUpdate();

    void onDeviceRebootAfterFirmwareUpdate();

    void onDeviceUpdateStarting(ECLCommerceCardReaderUpdateType type);

    void onDeviceUpdateFailure(ECLCommerceError error);

    void onDeviceUpdateSuccess();
}
