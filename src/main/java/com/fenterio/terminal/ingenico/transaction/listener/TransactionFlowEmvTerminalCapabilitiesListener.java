package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoEmvTerminalCapabilities;

public interface TransactionFlowEmvTerminalCapabilitiesListener extends TransactionFlowListener {
    void onEmvTerminalCapabilitiesDataAvailable(IngenicoEmvTerminalCapabilities emvTerminalCapabilities);
    void onEmvTerminalCapabilitiesFailure();
}
