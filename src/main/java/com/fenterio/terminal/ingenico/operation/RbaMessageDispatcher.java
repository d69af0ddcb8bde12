/*
 * Sends RBA messages to the card reader through the shared connection and retries once after a
 * broken link. Both send paths follow the same order. On IP connections, outside-listener
 * connection notifications are turned off, then the message is sent. On a communication, timeout
 * or not-connected error, the pin pad is disconnected and reconnected, and the message is sent
 * again if that reconnect succeeded. Then notifications are turned back on, and the connection is
 * dropped if the final result is not success. Other connection types skip the notification and
 * disconnect steps.
 */
package com.fenterio.terminal.ingenico.operation;

import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.TagParamData;
import com.fenterio.terminal.ingenico.CardReaderConnection;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.List;

public class RbaMessageDispatcher {
    public static final RbaMessageDispatcher INSTANCE = new RbaMessageDispatcher();

    private RbaMessageDispatcher() {
    }

    /**
     * The reconnect below happens while outside-listener notifications are still off. With
     * reconnect false, the first result is returned unchanged.
     */
    public ERROR_ID sendMessageWithReconnect(IngenicoRbaWrapper theWrapper, MESSAGE_ID messageId, List<ParamData> parameters, List<TagParamData> tagParameters, boolean reconnect) {
        if (theWrapper.getCurrentConnectivitySettings().isIPBased()) {
            theWrapper.setAllowConnectionNotificationsForOutsideListeners(false);
        }

        ERROR_ID result = CardReaderConnection.INSTANCE.processMessage(messageId, parameters, tagParameters);

        // If the connection was broken, reconnect and send again.
        if (reconnect) {
            switch (result) {

                case RESULT_ERROR_IO_COMMUNICATION:
                case RESULT_ERROR_TIMEOUT:
                case RESULT_ERROR_NOT_CONNECTED: {
                    if (theWrapper.disconnectAndConnectPinPad(true)) {
                        // Only one retry is made, and its result replaces the first. If
                        // reconnecting fails, the original error is kept.
                        result = CardReaderConnection.INSTANCE.processMessage(messageId, parameters, tagParameters);
                    }
                    break;
                }

                default:
                    break;
            }
        }
        if (theWrapper.getCurrentConnectivitySettings().isIPBased()) {
            theWrapper.setAllowConnectionNotificationsForOutsideListeners(true);
            if (result != ERROR_ID.RESULT_SUCCESS) {
                theWrapper.disconnect(false);
            }
        }

        return result;
    }

    /**
     * Same as sendMessageWithReconnect with retrying enabled.
     */
    public ERROR_ID sendMessage(IngenicoRbaWrapper theWrapper, MESSAGE_ID messageId, List<ParamData> parameters, List<TagParamData> tagParameters) {
        return sendMessageWithReconnect(theWrapper, messageId, parameters, tagParameters, true);
    }

    /**
     * Raw-string counterpart of sendMessageWithReconnect that always retries once on a broken
     * link.
     */
    public ERROR_ID sendStringMessage(IngenicoRbaWrapper theWrapper, String theMessage, Boolean flag) {
        if (theWrapper.getCurrentConnectivitySettings().isIPBased()) {
            theWrapper.setAllowConnectionNotificationsForOutsideListeners(false);
        }

        ERROR_ID result = CardReaderConnection.INSTANCE.sendCustomMessage(theMessage, flag);

        // If the connection was broken, try to reconnect and send again
        switch (result) {

            case RESULT_ERROR_IO_COMMUNICATION:
            case RESULT_ERROR_TIMEOUT:
            case RESULT_ERROR_NOT_CONNECTED: {

                if (theWrapper.disconnectAndConnectPinPad(true)) {
                    result = CardReaderConnection.INSTANCE.sendCustomMessage(theMessage, flag);

                }
                break;
            }
            default:
                break;
        }
        if (theWrapper.getCurrentConnectivitySettings().isIPBased()) {
            theWrapper.setAllowConnectionNotificationsForOutsideListeners(true);
            if (result != ERROR_ID.RESULT_SUCCESS) {
                theWrapper.disconnect(false);
            }
        }

        return result;
    }
}
