package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for set transaction type.
 */
public interface TransactionFlowSetTransactionTypeListener extends TransactionFlowListener {
    void onSetTransactionTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionTypeSuccess();
}
