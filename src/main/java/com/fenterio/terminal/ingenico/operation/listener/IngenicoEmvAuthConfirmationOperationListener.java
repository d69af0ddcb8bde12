package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the EMV auth confirmation operation.
 */
public interface IngenicoEmvAuthConfirmationOperationListener {
    void onEmvAuthConfirmationFailure(IngenicoRbaWrapperError error);
    void onEmvAuthConfirmationStarted();
}
