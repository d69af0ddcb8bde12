package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.IngenicoPinData;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowPinEntryListener extends TransactionFlowListener {
    void onPinEntryDataAvailable(IngenicoPinData pinData);
    void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
