/*
 * Handles calls while a transaction is already in progress. Any new start is refused at once.
 * Continue and cancel requests go to the completion handler the transaction currently holds,
 * together with the processor.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.Collections;

class DelegatingTransactionProcessor implements ProcessingStrategy {
    /**
     * Fails the transaction because another transaction is already being processed.
     */
    @Override
    public void startTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        // The listener is called on the caller's thread with a one-element error list.
        listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionOtherTransactionBeingProcessed)));
    }

    @Override
    public void continueTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        // The handler is read at call time, so the transaction's current state decides how it
        // continues.
        TransactionCompletionHandler transactionState = transaction.getState();
        transactionState.continueTransaction(transaction, tender, listener, transactionProcessor);
    }


    /**
     * Delegates the transaction to its current state and
     * returns the error that state reports.
     */
    @Override
    public ECCError cancelTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener) {
        TransactionCompletionHandler transactionState = transaction.getState();
        return transactionState.cancelTransaction(transaction, tender, listener, transactionProcessor);
    }
}
