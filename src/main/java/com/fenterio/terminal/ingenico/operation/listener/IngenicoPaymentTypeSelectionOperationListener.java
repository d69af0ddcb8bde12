package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoPaymentTypeSelectionOperationListener {
    void onPaymentTypeSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onPaymentTypeSelectionStarted();
}
