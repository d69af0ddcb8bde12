package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the EMV terminal capabilities operation.
 */
public interface IngenicoEmvTerminalCapabilitiesOperationListener {
    void onEmvTerminalCapabilitiesFailure(IngenicoRbaWrapperError inError);
    void onEmvTerminalCapabilitiesStarted();
}
