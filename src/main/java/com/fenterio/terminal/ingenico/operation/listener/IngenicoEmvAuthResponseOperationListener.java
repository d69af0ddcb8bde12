package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoEmvAuthResponseOperationListener {
    void onEmvAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvAuthResponseStarted();
}
