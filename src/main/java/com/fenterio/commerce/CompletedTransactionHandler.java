/*
 * Handles every request on a transaction that has already completed. Start, continue and cancel
 * each build one ECLTransactionAlreadyCompleted error and pass it to the delegate's
 * transactionDidFail on the calling thread, as a one-element list. None of the methods uses the
 * processor argument. canCancel answers false.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.Collections;

class CompletedTransactionHandler implements TransactionCompletionHandler {
    @Override
    public void startTransaction(final Transaction transaction,
                                         final ECLTenderInterface tender,
                                         final ECLTransactionProcessingListener delegate,
                                         final TransactionProcessor processor) {
        // A fresh error and an immutable single-element list are made per call, so the delegate
        // gets its own list, which cannot be changed.
        final ECLCommerceError commerceError = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionAlreadyCompleted);
        delegate.transactionDidFail(transaction, tender, Collections.singletonList(commerceError));
    }

    /**
     * Notifies the delegate on the calling thread, exactly as startTransaction does.
     */
    @Override
    public void continueTransaction(final Transaction transaction,
                                              final ECLTenderInterface tender,
                                              final ECLTransactionProcessingListener delegate,
                                              final TransactionProcessor processor) {
        final ECLCommerceError commerceError = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionAlreadyCompleted);
        delegate.transactionDidFail(transaction, tender, Collections.singletonList(commerceError));
    }

    @Override
    public ECCError cancelTransaction(final Transaction transaction,
                                                      final ECLTenderInterface tender,
                                                      final ECLTransactionProcessingListener delegate,
                                                      final TransactionProcessor processor) {
        final ECLCommerceError commerceError = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionAlreadyCompleted);
        delegate.transactionDidFail(transaction, tender, Collections.singletonList(commerceError));
        // The method returns null instead of an error, so the failure reaches callers only through
        // the delegate callback made just above.
        return null;
    }

    @Override
    public boolean canCancel() {
        // A constant false, which matches cancelTransaction: that method only reports the
        // already-completed error and cancels nothing.
        return false;
    }
}
