package com.fenterio.terminal.ingenico.transaction;

import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * State that is generically responsible for handling Messages for functions that have not yet begun.
 *
 */
public class NotStartedState extends TransactionState {

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#getStateType()
     */
    @Override
    public TransactionStateType getStateType() {

        return TransactionStateType.NOT_STARTED;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#start()
     */
    @Override
    public void start() {

        // Intentionally do nothing.
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#handleRbaMessage(com.alnolix.rba_sdk.MESSAGE_ID)
     */
    @Override
    public void handleRbaMessage(final MESSAGE_ID inType) {

        // Nothing is in progress, so every message is only logged.
        this.logUnhandledRbaMessage(inType);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#isCancelable()
     */
    @Override
    public boolean isCancelable() {

        // Cancelling before anything has started is allowed, but this state is not interruptible.
        return true;
    }

    @Override
    public boolean isInterruptible() {

        return false;
    }
}
