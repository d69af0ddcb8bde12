/*
 * Builds the EMV authorization request for the stored transaction type and gives it straight to
 * the listener; nothing is sent to the device from this state. Starting first reports the
 * SMARTCARD_PROCESSING_ONLINE status, then builds the request from wrapper data through the
 * protected buildAuthRequest hook, which subclasses may override. start(wrapper, listener, type)
 * must be called before start(), because the wrapper, listener and type are used without checks.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoRequestBuilder;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvAuthRequestOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvAuthRequestListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvAuthRequestState extends TransactionState implements IngenicoEmvAuthRequestOperationListener {

    private IngenicoRbaWrapper wrapper;
    protected final IngenicoRequestBuilder requestFactory = new IngenicoRequestBuilder();
    private TransactionFlowEmvAuthRequestListener listener = null;
    /**
     * Stays null until start(wrapper, listener, type) sets it, and is passed unchanged to the
     * request builder.
     */
    private IngenicoTransactionType transactionType = null;

    public void start(IngenicoRbaWrapper theWrapper, TransactionFlowEmvAuthRequestListener transactionFlowEmvAuthRequestListener, IngenicoTransactionType transactionType) {
        listener = transactionFlowEmvAuthRequestListener;
        this.wrapper = theWrapper;
        this.transactionType = transactionType;
    }

    @Override
    public TransactionStateType getStateType() { return TransactionStateType.EMV_TXN_AUTH_REQUEST; }

    @Override
    public void start() { sendAuthRequest(); }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) { logUnhandledRbaMessage(messageId); }

    public IngenicoTransactionType getTransactionType() {
        return transactionType;
    }

    private void sendAuthRequest() {
        // The status goes out before the request is built, so the listener sees the online
        // processing status before the request data.
        onEmvAuthRequestStarted();
        IngenicoEmvAuthorizationRequest emvAuthorizationRequest = buildAuthRequest();
        listener.onEmvAuthRequestDataAvailable(emvAuthorizationRequest);
    }

    /**
     * A protected hook: subclasses can change how the request is built while keeping the
     * status-then-data order in sendAuthRequest.
     */
    protected IngenicoEmvAuthorizationRequest buildAuthRequest() {
        return requestFactory.buildEmvAuthorizationRequest(wrapper, transactionType);
    }

    @Override
    public void onEmvAuthRequestStarted() { listener.onStatusUpdate(IngenicoRbaWrapperStatus.SMARTCARD_PROCESSING_ONLINE); }

    /**
     * Failures are forwarded unchanged to the transaction listener.
     */
    @Override
    public void onEmvAuthRequestFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) { listener.onEmvAuthRequestFailure(ingenicoRbaWrapperError);
    }

}
