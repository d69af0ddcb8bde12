package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the terminal hard reset operation.
 */
public interface IngenicoTerminalHardResetOperationListener {
    void onTerminalHardResetFailure(IngenicoRbaWrapperError error);
    void onTerminalHardResetStarted();
}
