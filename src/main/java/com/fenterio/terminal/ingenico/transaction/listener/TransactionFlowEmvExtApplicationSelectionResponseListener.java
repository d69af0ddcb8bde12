package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for EMV external application selection response.
 */
public interface TransactionFlowEmvExtApplicationSelectionResponseListener extends TransactionFlowListener {
    void onEmvExtApplicationSelectionResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvExtApplicationSelectionResponseSuccess();
}
