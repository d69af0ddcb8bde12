package com.fenterio.commerce;

/**
 * Connection events of a RUA reader, already converted to commerce types by
 * RuaProxyConnectionListener.
 */
interface RuaConnectionListener {
    void onDeviceConnect(ECLCardReaderAttributes cardReaderAttributes);

    void onDeviceConnectFailure(ECLCommerceError error);

    void onDisconnect();
}
