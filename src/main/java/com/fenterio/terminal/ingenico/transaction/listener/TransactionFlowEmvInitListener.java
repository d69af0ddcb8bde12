package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowEmvInitListener extends TransactionFlowListener {
    void onEmvInitFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvInitSuccess();
}
