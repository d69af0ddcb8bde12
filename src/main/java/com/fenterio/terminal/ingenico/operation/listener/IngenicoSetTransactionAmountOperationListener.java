package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoSetTransactionAmountOperationListener {
    void onSetTransactionAmountFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionAmountStarted();
}
