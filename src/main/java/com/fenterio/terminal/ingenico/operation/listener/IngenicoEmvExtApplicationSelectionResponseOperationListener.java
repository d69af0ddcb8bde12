package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the EMV external application selection response operation.
 */
public interface IngenicoEmvExtApplicationSelectionResponseOperationListener {
    void onEmvExtApplicationSelectionResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvExtApplicationSelectionResponseStarted();
}
