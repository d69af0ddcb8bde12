package com.fenterio.terminal.ingenico.transaction;

/**
 * Sends the amount exactly as the parent does. Only the reported state id differs.
 */
public class SetTransactionFinalAmountTransactionState extends SetTransactionAmountTransactionState {

    @Override
    public TransactionStateId getStateType() {
        return TransactionStateId.SET_TXN_FINAL_AMOUNT;
    }
}
