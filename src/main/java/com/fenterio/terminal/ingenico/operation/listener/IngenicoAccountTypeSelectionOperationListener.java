package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the account type selection operation.
 */
public interface IngenicoAccountTypeSelectionOperationListener {
    void onAccountTypeSelectionFailure(IngenicoRbaWrapperError inError);
    void onAccountTypeSelectionStarted();
}
