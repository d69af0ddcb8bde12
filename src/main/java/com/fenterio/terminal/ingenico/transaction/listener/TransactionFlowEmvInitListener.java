package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for EMV init.
 */
public interface TransactionFlowEmvInitListener extends TransactionFlowListener {
    void onEmvInitFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvInitSuccess();
}
