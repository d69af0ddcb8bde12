package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;

/**
 * Sets the final transaction amount after a surcharge.
 */
public class SurchargeFinalAmountTransactionState extends SetTransactionAmountTransactionState {

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.SET_TXN_FINAL_AMOUNT_AFTER_SURCHARGE;
    }

    /**
     * This state ends the EMV flow. On entry it resumes EMV so the device can finish with its
     * built-in screen.
     */
    @Override
    public boolean terminatesEmv() {
        return true;
    }

    // Resumes the EMV flow and runs the built-in screen
    @Override
    public void onEnter(DefaultTransactionFlow transactionFlow) {
        transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
    }
}
