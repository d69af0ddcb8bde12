/*
 * Generic start and failure callbacks for an operation, with the failure carrying the wrapper
 * error.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoOperationListener {
    void onOperationFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onOperationStarted();
}
