/*
 * Declares only start and failure callbacks for the auth request operation, with the failure
 * carrying the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the auth request operation.
 */
public interface IngenicoAuthRequestOperationListener {
    void onAuthRequestFailure(IngenicoRbaWrapperError error);
    void onAuthRequestStarted();
}
