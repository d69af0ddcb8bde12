package com.fenterio.commerce;

/**
 * Update events of a RUA reader, already converted to commerce types by RuaProxyUpdateListener.
 */
interface RuaUpdateListener {
    void onDeviceUpdateStarting(ECLCommerceCardReaderUpdateType type);

    void onDeviceUpdateRequiresManualReboot();

    void onDeviceUpdateFailure(ECLCommerceError error);

    void onDeviceUpdateSuccess();
}
