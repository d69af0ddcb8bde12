package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowEmvAuthResponseListener extends TransactionFlowListener {
    void onEmvAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvAuthResponseSuccess();
}
