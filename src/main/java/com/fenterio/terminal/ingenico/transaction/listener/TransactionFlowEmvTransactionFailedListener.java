package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowEmvTransactionFailedListener extends TransactionFlowListener {
    void onEmvTransactionFailed();
    void onEmvTransactionFailed(IngenicoRbaWrapperError error);
}
