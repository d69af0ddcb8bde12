package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoCardReadOperationListener {
    void onCardReadFailure(IngenicoRbaWrapperError error);
    void onCardReadStarted();
}
