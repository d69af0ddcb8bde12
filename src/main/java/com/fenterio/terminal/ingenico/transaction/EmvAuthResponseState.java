/*
 * Sends the host's EMV authorization response to the device through an IngenicoOperation.
 * start(wrapper, listener) creates the operation and registers this object for its callbacks;
 * setResponse stores the response, and start() sends it. The listener is told of success as soon
 * as the operation reports it has started. The M33_04 response message is ignored silently, and
 * every other message is logged as unhandled.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvAuthResponseOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvAuthResponseListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvAuthResponseState extends TransactionState implements IngenicoEmvAuthResponseOperationListener {

    private TransactionFlowEmvAuthResponseListener listener = null;
    private IngenicoOperation operation = null;
    private IngenicoEmvAuthorizationResponse response = null;

    public void start(IngenicoRbaWrapper theWrapper, TransactionFlowEmvAuthResponseListener transactionFlowEmvAuthResponseListener) {
        listener = transactionFlowEmvAuthResponseListener;
        operation = new IngenicoOperation(theWrapper);
        operation.setEmvAuthResponseListener(this);
    }

    @Override
    public TransactionStateType getStateType() { return TransactionStateType.EMV_TXN_AUTH_RESPONSE; }

    @Override
    public void start() {
        sendResponse();
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {
        // The device's M33_04 authorization response message is expected in this state, so only
        // other messages are logged.
        if (messageId != MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE) {
            logUnhandledRbaMessage(messageId);
        }
    }

    /**
     * Must be called before start(); otherwise the response is still null when it is sent.
     */
    public void setResponse(IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
        response = emvAuthorizationResponse;
    }

    private void sendResponse() {
        operation.sendEmvAuthResponse(response);
    }

    /**
     * Success is reported when the send starts, not on any later reply from the device.
     */
    @Override
    public void onEmvAuthResponseStarted() { listener.onEmvAuthResponseSuccess(); }

    @Override
    public void onEmvAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) { listener.onEmvAuthResponseFailure(ingenicoRbaWrapperError); }

}
