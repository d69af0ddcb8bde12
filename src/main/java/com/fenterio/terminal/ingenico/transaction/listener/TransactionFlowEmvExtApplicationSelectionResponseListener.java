package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowEmvExtApplicationSelectionResponseListener extends TransactionFlowListener {
    void onEmvExtApplicationSelectionResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvExtApplicationSelectionResponseSuccess();
}
