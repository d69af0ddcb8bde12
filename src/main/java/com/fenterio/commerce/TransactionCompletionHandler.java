package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * The state of a Transaction (Transaction.getState()): it decides what starting, continuing and
 * cancelling the transaction do. TransactionExecutor is the initial state, IdleTransactionState
 * (card) and ActiveTransactionState (manual) the running ones, CompletedTransactionHandler the
 * final one.
 */
interface TransactionCompletionHandler {

    void startTransaction(Transaction transaction,
                          ECLTenderInterface tender,
                          ECLTransactionProcessingListener listener,
                          TransactionProcessor transactionProcessor);

    void continueTransaction(Transaction transaction,
                             ECLTenderInterface tender,
                             ECLTransactionProcessingListener listener,
                             TransactionProcessor transactionProcessor);

    ECCError cancelTransaction(Transaction transaction,
                               ECLTenderInterface tender,
                               ECLTransactionProcessingListener listener,
                               TransactionProcessor transactionProcessor);

    boolean canCancel();

    /**
     * The manual state (Transaction.useManualState) is the only one that can be cancelled.
     */
    default boolean isManual() {
        return canCancel();
    }
}
