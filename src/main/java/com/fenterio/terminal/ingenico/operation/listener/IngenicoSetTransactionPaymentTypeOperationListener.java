package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the set transaction payment type operation.
 */
public interface IngenicoSetTransactionPaymentTypeOperationListener {
    void onSetTransactionPaymentTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionPaymentTypeStarted();
}
