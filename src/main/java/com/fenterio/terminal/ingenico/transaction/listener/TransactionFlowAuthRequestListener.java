package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowAuthRequestListener extends TransactionFlowListener {
    void onAuthRequestDataAvailable();
    void onAuthRequestFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
