package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the card read operation.
 */
public interface IngenicoCardReadOperationListener {
    void onCardReadFailure(IngenicoRbaWrapperError error);
    void onCardReadStarted();
}
