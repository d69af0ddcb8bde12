package com.fenterio.terminal.ingenico.transaction.listener;

public interface TransactionFlowEmvTransactionCompletedListener extends TransactionFlowListener {
    void onEmvTransactionCompleted();
}
