package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for EMV transaction failed.
 */
public interface TransactionFlowEmvTransactionFailedListener extends TransactionFlowListener {
    void onEmvTransactionFailed();
    void onEmvTransactionFailed(IngenicoRbaWrapperError error);
}
