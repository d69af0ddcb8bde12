/*
 * Start and failure callbacks for the payment type selection operation, with the failure carrying
 * the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the payment type selection operation.
 */
public interface IngenicoPaymentTypeSelectionOperationListener {
    void onPaymentTypeSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onPaymentTypeSelectionStarted();
}
