package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoEmvTransactionPreparationOperationListener {
    void onEmvTransactionPreparationFailure(IngenicoRbaWrapperError error);
    void onEmvTransactionPreparationStarted();
}
