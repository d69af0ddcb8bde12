/*
 * Callbacks a flow state calls on its listener during EMV transaction preparation: the preparation
 * data when it is ready, or a wrapper error, besides the inherited status updates and state end.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoEmvTransactionPreparation;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for EMV transaction preparation.
 */
public interface TransactionFlowEmvTransactionPreparationListener extends TransactionFlowListener {
    void onEmvTransactionPreparationDataAvailable(IngenicoEmvTransactionPreparation emvTransactionPreparation);
    void onEmvTransactionPreparationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
