/*
 * Start and failure callbacks for the amount verification operation, with the failure carrying the
 * wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the amount verification operation.
 */
public interface IngenicoAmountVerificationOperationListener {
    void onAmountVerificationFailure(IngenicoRbaWrapperError error);
    void onAmountVerificationStarted();
}
