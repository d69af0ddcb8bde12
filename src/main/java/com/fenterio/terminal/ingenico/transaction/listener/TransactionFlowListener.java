package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;

public interface TransactionFlowListener {
    void onStateFinished();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
