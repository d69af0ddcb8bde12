package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoEmvExtApplicationSelectionRequestOperationListener {
    void onEmvExtApplicationSelectionRequestFailure(IngenicoRbaWrapperError error);
    void onEmvExtApplicationSelectionRequestStarted();
}
