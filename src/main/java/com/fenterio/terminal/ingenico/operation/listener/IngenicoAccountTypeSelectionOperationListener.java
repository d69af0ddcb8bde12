package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoAccountTypeSelectionOperationListener {
    void onAccountTypeSelectionFailure(IngenicoRbaWrapperError inError);
    void onAccountTypeSelectionStarted();
}
