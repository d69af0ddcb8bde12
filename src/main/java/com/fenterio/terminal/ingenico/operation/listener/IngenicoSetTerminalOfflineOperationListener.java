package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoSetTerminalOfflineOperationListener {
    void onSetTerminalOfflineFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTerminalOfflineStarted();
}
