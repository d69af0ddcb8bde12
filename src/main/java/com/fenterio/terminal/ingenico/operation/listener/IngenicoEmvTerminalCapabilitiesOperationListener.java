package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoEmvTerminalCapabilitiesOperationListener {
    void onEmvTerminalCapabilitiesFailure(IngenicoRbaWrapperError inError);
    void onEmvTerminalCapabilitiesStarted();
}
