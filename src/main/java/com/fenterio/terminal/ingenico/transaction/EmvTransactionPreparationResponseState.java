/*
 * Builds the EMV transaction preparation data from the wrapper and hands it to the flow listener
 * when the state starts. The two-argument start stores the wrapper and listener and must come
 * before the no-argument start. The data is built synchronously by a request builder owned by this
 * state, so no RBA messages are expected. Preparation failures from the operation are forwarded
 * with their error.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRequestBuilder;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTransactionPreparation;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvTransactionPreparationOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTransactionPreparationListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * Submits the EMV transaction preparation data.
 * 
 * 
 */
public class EmvTransactionPreparationResponseState extends TransactionState implements IngenicoEmvTransactionPreparationOperationListener {

    /** The wrapper. */
    private IngenicoRbaWrapper wrapper;

    /** The preparer. */
    final IngenicoRequestBuilder preparer = new IngenicoRequestBuilder();

    /** The listener. */
    private TransactionFlowEmvTransactionPreparationListener listener = null;

    /**
     * Sets the listener and the wrapper.
     */
    public void start(final IngenicoRbaWrapper inWrapper, final TransactionFlowEmvTransactionPreparationListener transactionFlowEmvTransactionPreparationListener) {

        // Both values must be set before the no-argument start, which reads them at once.
        this.listener = transactionFlowEmvTransactionPreparationListener;
        this.wrapper = inWrapper;
    }

    @Override
    public TransactionStateType getStateType() {

        // Identifies this state to the transaction flow as the EMV preparation-response step.
        return TransactionStateType.EMV_TXN_PREP_RESPONSE;
    }

    @Override
    public void start() {

        // The preparation data is delivered during start itself, with no round trip to the device.
        this.notifyPreparationData();
    }

    @Override
    public void handleRbaMessage(final MESSAGE_ID messageId) {

        // No messages are handled in this state.
    }

    /**
     * Notify preparation data.
     */
    private void notifyPreparationData() {

        // The builder reads whatever the wrapper holds at this moment, so the data reflects the
        // state at start time.
        final IngenicoEmvTransactionPreparation emvTransactionPreparation = this.preparer.buildEmvTransactionPreparation(this.wrapper);
        this.listener.onEmvTransactionPreparationDataAvailable(emvTransactionPreparation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvTransactionPreparationOperationListener#
     * onEmvTransactionPreparationFailure(com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError)
     */
    @Override
    public void onEmvTransactionPreparationFailure(final IngenicoRbaWrapperError inError) {

        // The error is forwarded unchanged.
        this.listener.onEmvTransactionPreparationFailure(inError);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvTransactionPreparationOperationListener#
     * onEmvTransactionPreparationStarted()
     */
    @Override
    public void onEmvTransactionPreparationStarted() {
        // do nothing
    }

}
