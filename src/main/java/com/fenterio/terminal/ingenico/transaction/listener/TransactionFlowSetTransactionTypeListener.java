package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowSetTransactionTypeListener extends TransactionFlowListener {
    void onSetTransactionTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionTypeSuccess();
}
