package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for EMV auth response.
 */
public interface TransactionFlowEmvAuthResponseListener extends TransactionFlowListener {
    void onEmvAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvAuthResponseSuccess();
}
