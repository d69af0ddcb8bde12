package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the set terminal offline operation.
 */
public interface IngenicoSetTerminalOfflineOperationListener {
    void onSetTerminalOfflineFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetTerminalOfflineStarted();
}
