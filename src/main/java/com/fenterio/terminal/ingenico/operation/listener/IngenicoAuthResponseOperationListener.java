package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoAuthResponseOperationListener {
    void onAuthResponseFailure(IngenicoRbaWrapperError error);
    void onAuthResponseStarted();
}
