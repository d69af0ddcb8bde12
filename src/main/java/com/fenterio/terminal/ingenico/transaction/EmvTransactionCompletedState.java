package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTransactionCompletedListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * This state is responsible for notifying the completion of the EMV transaction.
 * 
 */
public class EmvTransactionCompletedState extends TransactionState {

    /** The listener. */
    private TransactionFlowEmvTransactionCompletedListener listener;

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#getStateType()
     */
    @Override
    public TransactionStateType getStateType() {

        return TransactionStateType.EMV_TXN_COMPLETE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#start()
     */
    @Override
    public void start() {

        // setListener must be called before start(); the listener is null until then.
        this.notifyCompleted();
    }

    /**
     * Notify completed.
     */
    private void notifyCompleted() {

        this.listener.onEmvTransactionCompleted();
    }

    /**
     * Sets the listener.
     * 
     * @param inListener
     *            the new listener
     */
    public void setListener(final TransactionFlowEmvTransactionCompletedListener inListener) {

        this.listener = inListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#handleRbaMessage(com.alnolix.rba_sdk.MESSAGE_ID)
     */
    @Override
    public void handleRbaMessage(final MESSAGE_ID inType) {

        // No RBA message changes this state; each one is only logged.
        this.logUnhandledRbaMessage(inType);
    }

    @Override
    public boolean isInterruptible() {

        // Once reached, the completion state cannot be interrupted.
        return false;
    }

}
