package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoGenericConfirmationOperationListener {
    void onGenericConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGenericConfirmationStarted();
}
