package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowSetTransactionPaymentTypeListener extends TransactionFlowListener {
    void onSetTransactionPaymentTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionPaymentTypeSuccess();
}
