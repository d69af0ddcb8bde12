package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.IngenicoPinData;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for PIN entry.
 */
public interface TransactionFlowPinEntryListener extends TransactionFlowListener {
    void onPinEntryDataAvailable(IngenicoPinData pinData);
    void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
