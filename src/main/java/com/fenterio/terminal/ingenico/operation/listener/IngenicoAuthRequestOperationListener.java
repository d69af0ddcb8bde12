package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoAuthRequestOperationListener {
    void onAuthRequestFailure(IngenicoRbaWrapperError error);
    void onAuthRequestStarted();
}
