package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoSetTransactionPaymentTypeOperationListener {
    void onSetTransactionPaymentTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionPaymentTypeStarted();
}
