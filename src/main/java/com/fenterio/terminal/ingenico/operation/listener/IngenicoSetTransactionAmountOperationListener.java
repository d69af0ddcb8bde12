/*
 * Start and failure callbacks for the set transaction amount operation, with the failure carrying
 * the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the set transaction amount operation.
 */
public interface IngenicoSetTransactionAmountOperationListener {
    void onSetTransactionAmountFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTransactionAmountStarted();
}
