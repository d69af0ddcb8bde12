package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoTerminalSoftResetOperationListener {
    void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onTerminalSoftResetStarted();
}
