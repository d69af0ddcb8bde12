package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoPinEntryOperationListener {
    void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onPinEntryStarted();
}
