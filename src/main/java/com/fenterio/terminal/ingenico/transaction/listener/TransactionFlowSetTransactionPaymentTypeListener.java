package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for set transaction payment type.
 */
public interface TransactionFlowSetTransactionPaymentTypeListener extends TransactionFlowListener {
    void onSetTransactionPaymentTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionPaymentTypeSuccess();
}
