package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for auth request.
 */
public interface TransactionFlowAuthRequestListener extends TransactionFlowListener {
    void onAuthRequestDataAvailable();
    void onAuthRequestFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
