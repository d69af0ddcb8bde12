package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionRequest;

public interface TransactionFlowEmvExtApplicationSelectionRequestListener extends TransactionFlowListener {
    void onEmvExtApplicationSelectionRequestDataAvailable(IngenicoEmvExtApplicationSelectionRequest request);
    void onEmvExtApplicationSelectionRequestFailure();
}
