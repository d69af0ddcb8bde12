package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoSetTransactionTypeOperationListener {
    void onSetTransactionTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionTypeStarted();
}
