/*
 * Runs the same amount-sending step, but it reports the SET_TXN_FINAL_AMOUNT state type.
 */
package com.fenterio.terminal.ingenico.transaction;

public class SetTransactionFinalAmountTransactionState extends SetTransactionAmountTransactionState {

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.SET_TXN_FINAL_AMOUNT;
    }
}
