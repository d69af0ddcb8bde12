package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the EMV external application selection request operation.
 */
public interface IngenicoEmvExtApplicationSelectionRequestOperationListener {
    void onEmvExtApplicationSelectionRequestFailure(IngenicoRbaWrapperError error);
    void onEmvExtApplicationSelectionRequestStarted();
}
