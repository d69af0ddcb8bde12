/*
 * Only starting a transaction is supported: startTransaction prepares the transaction and
 * processor and then runs it. continueTransaction and cancelTransaction report
 * ECLTransactionUnavailable to the listener, and canCancel returns false.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.Collections;

class TransactionExecutor implements TransactionCompletionHandler {

    @Override
    public void startTransaction( Transaction transaction,
                        ECLTenderInterface tender,
                        ECLTransactionProcessingListener listener,
                        TransactionProcessor transactionProcessor) {

        // A cancellable processor gets the manual state and any other gets the card state; either
        // way, the proxy sets the final state later.
        if(transactionProcessor.isCancelTransactionAllowed()) {
            transaction.useManualState();
        } else {
            transaction.useCardState();
        }
        // ProcessingListenerProxy undoes this when the transaction completes, cancels or fails,
        // including on the validation failure path below.
        transactionProcessor.useAlternateStrategy();

        ProcessingListenerProxy proxyInTheMiddleListener = new ProcessingListenerProxy(listener, transactionProcessor);

        ECLValidationErrors problems = transactionProcessor.validateTransaction(transaction, tender);
        ECCError error = problems.getError();
        if(error == null) {
            transactionProcessor.prvProcessTransaction(transaction, (Tender)tender, proxyInTheMiddleListener);
        } else {
            // Failing through the proxy rather than the plain listener keeps the state and
            // strategy reset on this early exit.
            proxyInTheMiddleListener.transactionDidFail(transaction, tender, Collections.singletonList(error));
        }
    }

    @Override
    public void continueTransaction(Transaction transaction,
                                  ECLTenderInterface tender,
                                  ECLTransactionProcessingListener listener,
                                  TransactionProcessor transactionProcessor) {
        listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionUnavailable)));
    }

    @Override
    public ECCError cancelTransaction(Transaction transaction,
                                      ECLTenderInterface tender,
                                      ECLTransactionProcessingListener listener,
                                      TransactionProcessor transactionProcessor) {
        listener.transactionDidFail(transaction, tender, Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionUnavailable)));
        // The error goes to the listener rather than into the return value, which is always null
        // here.
        return null;
    }

    @Override
    public boolean canCancel() {
        return false;
    }
}
