/*
 * Start and failure callbacks for the generic confirmation operation, with the failure carrying
 * the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the generic confirmation operation.
 */
public interface IngenicoGenericConfirmationOperationListener {
    void onGenericConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGenericConfirmationStarted();
}
