package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * This state is responsible for waiting for the EMV response and may receive a confirmation early.
 */
public class EmvTransactionWaitingForResponseState extends TransactionState {

    /** The listener. */
    private final Listener listener;

    /**
     * Instantiates a new emv transaction waiting for response state.
     * 
     * @param inListener
     *            the in listener
     */
    public EmvTransactionWaitingForResponseState(final Listener inListener) {

        this.listener = inListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#getStateType()
     */
    @Override
    public TransactionStateType getStateType() {

        return TransactionStateType.EMV_TXN_AUTH_WAITING_RESPONSE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#start()
     */
    @Override
    public void start() {

        // nothing to do here
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#handleRbaMessage(com.alnolix.rba_sdk.MESSAGE_ID)
     */
    @Override
    public void handleRbaMessage(final MESSAGE_ID inType) {

        // A confirmation can arrive before the response. It is reported right away instead of
        // going to the base class handling.
        if (inType == MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION) {
            this.listener.confirmationReady();
        } else {
            super.handleRbaMessage(inType);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#isSurchargeApplicable()
     */
    @Override
    public boolean isSurchargeApplicable() {

        // As in the confirmation wait, a surcharge may still apply and the card may still be
        // changed here.
        return true;
    }

    @Override
    public boolean isChangeCardAllowed() {

        return true;
    }

    @Override
    public boolean handleTransactionFlow(final DefaultTransactionFlow transactionFlow) {

        // Any flow request in this state ends the transaction with a general error, after first
        // marking cancel as requested. The result is always true.
        transactionFlow.setCancelRequested(true);
        transactionFlow.endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);
        return true;
    }

    /**
     * The listener interface for receiving the confirmation ready event.
     */
    public interface Listener {

        /**
         * Confirmation ready.
         */
        void confirmationReady();
    }
}
