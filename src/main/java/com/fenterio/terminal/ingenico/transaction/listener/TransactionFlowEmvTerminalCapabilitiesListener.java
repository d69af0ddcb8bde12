package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoEmvTerminalCapabilities;

/**
 * Listener of the transaction flow state for EMV terminal capabilities.
 */
public interface TransactionFlowEmvTerminalCapabilitiesListener extends TransactionFlowListener {
    void onEmvTerminalCapabilitiesDataAvailable(IngenicoEmvTerminalCapabilities emvTerminalCapabilities);
    void onEmvTerminalCapabilitiesFailure();
}
