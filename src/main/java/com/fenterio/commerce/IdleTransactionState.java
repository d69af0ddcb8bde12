/*
 * The default transaction state: it refuses to start a transaction, validates and then continues
 * one, and refuses cancellation. ActiveTransactionState inherits from it and overrides only
 * cancellation. During continuation, listener calls pass through a ProcessingListenerProxy that
 * also holds the processor.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IdleTransactionState implements TransactionCompletionHandler {

    private static final Logger logger = LoggerFactory.getLogger(IdleTransactionState.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    @Override
    public void startTransaction(Transaction transaction, ECLTenderInterface tender, ECLTransactionProcessingListener callback, TransactionProcessor transactionProcessor) {
        // Reported synchronously on the caller's thread with a single ECLTransactionAlreadyStarted
        // error; the processor is not involved.
        callback.transactionDidFail(transaction, tender,
                Collections.singletonList(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionAlreadyStarted)));
    }

    @Override
    public void continueTransaction(Transaction transaction,
                                    ECLTenderInterface tender,
                                    ECLTransactionProcessingListener listener,
                                    TransactionProcessor transactionProcessor) {
        ProcessingListenerProxy proxyInTheMiddleListener = new ProcessingListenerProxy(listener, transactionProcessor);

        // The result must not be null, because getError is called on it directly; a null error
        // means validation found no problem.
        ECLValidationErrors problems = transactionProcessor.validateTransaction(transaction, tender);

        ECCError error = problems.getError();
        if (error == null) {
            // The cast requires tender to be a Tender; any other implementation of the interface
            // throws ClassCastException here.
            transactionProcessor.prvContinueTransaction(transaction, (Tender) tender, proxyInTheMiddleListener);
        } else {
            transactionProcessor.notifyValidationFailed(transaction, tender, problems, proxyInTheMiddleListener);
        }
    }

    @Override
    public ECCError cancelTransaction(Transaction transaction, ECLTenderInterface tender, ECLTransactionProcessingListener listener, TransactionProcessor transactionProcessor) {
        // Returns an error instead of notifying the listener, so the caller learns synchronously
        // that this state cannot cancel.
        commerceLogger.info("state can't cancel transaction: {}", transaction);
        return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionUnavailable);
    }

    @Override
    public boolean canCancel() { return false; }
}
