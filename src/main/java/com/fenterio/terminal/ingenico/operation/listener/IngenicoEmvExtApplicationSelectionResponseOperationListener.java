package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoEmvExtApplicationSelectionResponseOperationListener {
    void onEmvExtApplicationSelectionResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvExtApplicationSelectionResponseStarted();
}
