/*
 * Drives the authorization-request step of a transaction. Once initialize has supplied the wrapper
 * and flow listener, start shows the authorizing prompt on the card reader, reports the
 * online-authorisation status and tells the listener that request data is ready. Failures from the
 * auth-request operation go straight to the same listener. handleTransactionFlow lets the flow
 * restart card reading from this state.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoAuthRequestOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowAuthRequestListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class AuthRequestState extends TransactionState implements IngenicoAuthRequestOperationListener {

    // not initialized in constructor
    private IngenicoRbaWrapper wrapper;
    /**
     * Set only by initialize. Start, the failure callback and the status update all dereference
     * it, so initialize must run first.
     */
    private TransactionFlowAuthRequestListener listener = null;

    public void initialize(final IngenicoRbaWrapper theWrapper,
                           final TransactionFlowAuthRequestListener transactionFlowAuthRequestListener) {
        listener = transactionFlowAuthRequestListener;
        wrapper = theWrapper;
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.TXN_AUTH_REQUEST;
    }

    @Override
    public void start() {
        final IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
        request.setPredefinedMessageType(IngenicoPredefinedMessageType.AUTHORIZING);
        // No operation listener is passed, so the result of showing the prompt is not reported
        // back to this state.
        IngenicoOperation.showPredefinedMessage(wrapper, request, null);

        dispatchAuthRequest();
    }

    @Override
    public void handleRbaMessage(final MESSAGE_ID messageId) {
        logUnhandledRbaMessage(messageId);
    }

    private void dispatchAuthRequest() {
        // The status update goes out before the data-available callback, so the listener sees
        // ONLINE_AUTHORISATION first.
        onAuthRequestStarted();
        listener.onAuthRequestDataAvailable();
    }

    @Override
    public void onAuthRequestFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onAuthRequestFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onAuthRequestStarted() {
        listener.onStatusUpdate(IngenicoRbaWrapperStatus.ONLINE_AUTHORISATION);
    }

    @Override
    public boolean handleTransactionFlow(final DefaultTransactionFlow transactionFlow) {
        // Sets the restart flag before resetting the reader modes and starting the read. Returning
        // true tells the flow that this state handled it.
        transactionFlow.setRestartCardRead(true);
        transactionFlow.resetCardReaderModes();
        transactionFlow.startCardRead(null);
        return true;
    }
}
