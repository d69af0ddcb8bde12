/*
 * Start and failure callbacks for the gratuity value verification operation, with the failure
 * carrying the wrapper error.
 */
package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the gratuity value verification operation.
 */
public interface IngenicoGratuityValueVerificationOperationListener {
    void onGratuityValueVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGratuityValueVerificationStarted();
}
