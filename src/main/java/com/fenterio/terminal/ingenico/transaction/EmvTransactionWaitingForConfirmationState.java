package com.fenterio.terminal.ingenico.transaction;

import com.alnolix.rba_sdk.MESSAGE_ID;

/**
 * This state is responsible for waiting for the confirmation.
 *
 */
public class EmvTransactionWaitingForConfirmationState extends TransactionState {

    /** The listener. */
    private final Listener listener;

    /**
     * Instantiates a new emv transaction waiting for confirmation state.
     * 
     * @param inListener
     *            the in listener
     */
    public EmvTransactionWaitingForConfirmationState(final Listener inListener) {

        this.listener = inListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fenterio.terminal.ingenico.transaction.TransactionState#getStateType()
     */
    @Override
    public TransactionStateType getStateType() {

        return TransactionStateType.EMV_TXN_WAITING_CONFIRMATION;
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

        // Only the EMV authorization confirmation advances the flow; every other message goes to
        // the base class handling.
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

        // While waiting, a surcharge may still apply and the card may still be changed.
        return true;
    }

    @Override
    public boolean isChangeCardAllowed() {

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
