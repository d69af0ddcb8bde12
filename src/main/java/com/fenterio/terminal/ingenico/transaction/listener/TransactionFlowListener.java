package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;

/**
 * Common callbacks of a transaction flow state: status updates and the end of the state.
 */
public interface TransactionFlowListener {
    void onStateFinished();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
