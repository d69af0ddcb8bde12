/*
 * Implements the five RBAConnectionListener callbacks shown here with empty bodies, so a subclass
 * overrides only the events it handles. Because the class is abstract, it is used only through
 * such subclasses.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.terminal.ingenico.ConnectivitySettings;

abstract class RBAConnectionListenerAdapter implements RBAConnectionListener {
    @Override
    public void onReconnectingDevice(ECLConnectionType eclConnectionType) {

    }

    @Override
    public void onDeviceConnect(ECLCardReaderAttributes cardReaderAttributes, ConnectivitySettings deviceConnectionSetting, ECLDeviceConnectionChangeReason reason) {

    }

    @Override
    public void onDisconnectForUpdate() {

    }

    @Override
    public void onDeviceConnectFailure(ECLCommerceError error) {

    }

    @Override
    public void onDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason reason) {

    }

}
