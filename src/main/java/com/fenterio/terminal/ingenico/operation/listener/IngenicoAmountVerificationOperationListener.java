package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoAmountVerificationOperationListener {
    void onAmountVerificationFailure(IngenicoRbaWrapperError error);
    void onAmountVerificationStarted();
}
