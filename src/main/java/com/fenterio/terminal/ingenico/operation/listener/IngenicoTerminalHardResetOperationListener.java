package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoTerminalHardResetOperationListener {
    void onTerminalHardResetFailure(IngenicoRbaWrapperError error);
    void onTerminalHardResetStarted();
}
