package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionRequest;

/**
 * Listener of the transaction flow state for EMV external application selection request.
 */
public interface TransactionFlowEmvExtApplicationSelectionRequestListener extends TransactionFlowListener {
    void onEmvExtApplicationSelectionRequestDataAvailable(IngenicoEmvExtApplicationSelectionRequest request);
    void onEmvExtApplicationSelectionRequestFailure();
}
