package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the EMV auth response operation.
 */
public interface IngenicoEmvAuthResponseOperationListener {
    void onEmvAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvAuthResponseStarted();
}
