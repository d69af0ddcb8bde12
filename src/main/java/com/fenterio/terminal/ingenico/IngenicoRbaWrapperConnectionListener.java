package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks for the device connection lifecycle. Failure reports carry an IngenicoRbaWrapperError,
 * and disconnect reports carry a reason and whether it was expected. A connect report also passes
 * the connectivity settings and the change reason.
 */
public interface IngenicoRbaWrapperConnectionListener {

    /**
     * Calls in case if device connected and configured successfully.
     *
     * @param deviceInformation connected and configured device information.
     */
    void onDeviceConnect(IngenicoDeviceInformation deviceInformation, ConnectivitySettings connectivitySettings, ECLDeviceConnectionChangeReason reason);


    /**
     * Calls in case if device connection failed.
     *
     * @param error error occurred during connection.
     */
    void onDeviceConnectFailure(IngenicoRbaWrapperError error);


    /**
     * Calls in case if device has been disconnected.
     *
     * @param expected whether the disconnect was expected.
     */
    void onDeviceDisconnect(boolean expected, ECLDeviceConnectionChangeReason reason);


    /**
     * Calls when device is being reconnected.
     *
     */
    void uponReconnectingDevice(ECLConnectionType connectionTypeUsed);

    /**
     * Calls when we disconnected device for update.
     *
     */
    void onDeviceDisconnectForUpdate();

}
