/*
 * Declares only start and failure callbacks for the auth response operation, with the failure
 * carrying the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the auth response operation.
 */
public interface IngenicoAuthResponseOperationListener {
    void onAuthResponseFailure(IngenicoRbaWrapperError error);
    void onAuthResponseStarted();
}
