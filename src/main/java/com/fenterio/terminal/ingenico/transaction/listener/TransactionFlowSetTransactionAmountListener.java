package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for set transaction amount.
 */
public interface TransactionFlowSetTransactionAmountListener extends TransactionFlowListener {
    void onSetTransactionAmountFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionAmountSuccess();
}
