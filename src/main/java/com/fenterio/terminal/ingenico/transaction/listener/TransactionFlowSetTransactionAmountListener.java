package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowSetTransactionAmountListener extends TransactionFlowListener {
    void onSetTransactionAmountFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionAmountSuccess();
}
