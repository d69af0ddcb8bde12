/*
 * Callbacks for the MAC value verification operation: start, failure with the wrapper error, and a
 * data callback delivering the verification response.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoMacValueVerificationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the MAC value verification operation.
 */
public interface IngenicoMacValueVerificationOperationListener {
    void onMacValueVerificationDataAvailable(IngenicoMacValueVerificationResponse ingenicoMacValueVerificationResponse);
    void onMacValueVerificationFailure(IngenicoRbaWrapperError error);
    void onMacValueVerificationStarted();
}
