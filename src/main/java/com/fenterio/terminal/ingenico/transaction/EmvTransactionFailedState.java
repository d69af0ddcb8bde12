/*
 * Ends a failed EMV transaction: it checks the card reader and then tells the flow listener about
 * the failure. configure must supply the wrapper, listener, error and whether the error is
 * external before start runs. If a card is still inserted, the reader is put back into
 * ready-to-start mode. An internal failure is reported with its wrapper error, while an external
 * one is reported with no error. The state is not interruptible and only logs RBA messages.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoEmvCardInsertedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTransactionFailedListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * The Class EmvTransactionFailedState.
 * 
 * 
 */
public class EmvTransactionFailedState extends TransactionState {

    /** The listener. */
    private TransactionFlowEmvTransactionFailedListener listener;

    /** The error. */
    private IngenicoRbaWrapperError error;
    /** Whether the error is external. */
    private boolean externalError;

    /** The wrapper. */
    private IngenicoRbaWrapper wrapper;

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#getStateType()
     */
    @Override
    public TransactionStateType getStateType() {

        // Identifies this state to the transaction flow as the EMV failure step.
        return TransactionStateType.EMV_TXN_FAILED;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#start()
     */
    @Override
    public void start() {

        // The failure is reported synchronously during start, so configure has to have run first.
        this.notifyFailure();
    }

    /**
     * Notify failure.
     */
    private void notifyFailure() {

        // A fresh operation is built from the configured wrapper just for this status read. A null
        // response is treated like "not inserted".
        final IngenicoEmvStatusResponse statusResponse = new IngenicoOperation(wrapper).getEmvStatus();
        if (statusResponse != null && statusResponse.getCardInsertedStatus() == IngenicoEmvCardInsertedStatus.INSERTED) {
            this.commerceLogger.debug("put terminal in ready to start");
            // Only an inserted card leads to the reader being put in ready-to-start mode here;
            // otherwise the log notes that the reset is left to the end of the flow.
            IngenicoOperation.putCardReaderInReadyToStartMode(this.wrapper);
        } else {
            this.commerceLogger.debug("the pinpad will be reset at the end of the flow");
        }
        if (!externalError) {
            // A device hard reset is reported as a cancellation on the device. The field itself is
            // overwritten, so later reads see the mapped error. A null error is passed on as null.
            if (error != null && error.getCode() == IngenicoRbaWrapperError.Code.DeviceHardReset) {
                error = IngenicoRbaWrapperError.CardReadError.CancelledOnDevice;
            }
            this.listener.onEmvTransactionFailed(this.error);
        }
        else if (externalError) {
            // External failures use the listener overload with no error.
            this.listener.onEmvTransactionFailed();
        }
    }

    /**
     * Configure.
     *
     * @param inWrapper the in wrapper
     * @param inListener the in listener
     * @param inError the in error
     * @param inExternal if the error is external
     */
    public void configure(final IngenicoRbaWrapper inWrapper, final TransactionFlowEmvTransactionFailedListener inListener, final IngenicoRbaWrapperError inError, final boolean inExternal) {

        // All four values are only stored here; nothing runs until start.
        this.wrapper = inWrapper;
        this.listener = inListener;
        this.error = inError;
        this.externalError = inExternal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#handleRbaMessage(com.alnolix.rba_sdk.MESSAGE_ID)
     */
    @Override
    public void handleRbaMessage(final MESSAGE_ID inType) {

        // Every RBA message is logged, since the failure report happens during start.
        this.logUnhandledRbaMessage(inType);
    }

    @Override
    public boolean isInterruptible() {

        // Returning false keeps the flow from interrupting this state.
        return false;
    }
}
