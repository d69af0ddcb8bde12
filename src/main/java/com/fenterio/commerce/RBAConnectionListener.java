/*
 * Declares the callbacks for an RBA reader's connection changes: reconnecting, connected with its
 * attributes and settings, disconnected for an update, failed to connect, and disconnected.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.terminal.ingenico.ConnectivitySettings;

/**
 * Connection events of an RBA reader, already converted to commerce types by
 * RBAProxyConnectionListener.
 */
interface RBAConnectionListener {
    void onReconnectingDevice(ECLConnectionType eclConnectionType);

    void onDeviceConnect(ECLCardReaderAttributes cardReaderAttributes, ConnectivitySettings deviceConnectionSetting, ECLDeviceConnectionChangeReason reason);

    void onDisconnectForUpdate();

    void onDeviceConnectFailure(ECLCommerceError error);

    /**
     * Connect and disconnect both carry an ECLDeviceConnectionChangeReason; disconnect also
     * carries willReconnect.
     */
    void onDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason reason);
}
