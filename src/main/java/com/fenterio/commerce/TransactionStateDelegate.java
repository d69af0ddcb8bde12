/*
 * Hands each start, continue or cancel request to the transaction's current state object, so the
 * state decides the outcome. For example, an idle state rejects cancellation with an error, while
 * an active state passes it on to the processor.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class TransactionStateDelegate implements ProcessingStrategy {

    @Override
    public void startTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        transaction.getState().startTransaction(transaction, tender, listener, transactionProcessor);
    }

    @Override
    public void continueTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        transaction.getState().continueTransaction(transaction, tender, listener, transactionProcessor);
    }

    @Override
    public ECCError cancelTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        // The state's result is returned to the caller unchanged.
        return transaction.getState().cancelTransaction(transaction, tender, listener, transactionProcessor);
    }
}
