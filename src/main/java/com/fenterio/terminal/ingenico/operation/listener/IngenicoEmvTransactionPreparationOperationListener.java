/*
 * Start and failure callbacks for the EMV transaction preparation operation, with the failure
 * carrying the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the EMV transaction preparation operation.
 */
public interface IngenicoEmvTransactionPreparationOperationListener {
    void onEmvTransactionPreparationFailure(IngenicoRbaWrapperError error);
    void onEmvTransactionPreparationStarted();
}
