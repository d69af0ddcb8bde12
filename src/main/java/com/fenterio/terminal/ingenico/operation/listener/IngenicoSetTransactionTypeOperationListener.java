package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the set transaction type operation.
 */
public interface IngenicoSetTransactionTypeOperationListener {
    void onSetTransactionTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionTypeStarted();
}
