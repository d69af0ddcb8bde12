package com.fenterio.terminal.ingenico.transaction.listener;

/**
 * Listener of the transaction flow state for EMV transaction completed.
 */
public interface TransactionFlowEmvTransactionCompletedListener extends TransactionFlowListener {
    void onEmvTransactionCompleted();
}
