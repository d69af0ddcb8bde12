package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the terminal soft reset operation.
 */
public interface IngenicoTerminalSoftResetOperationListener {
    void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onTerminalSoftResetStarted();
}
