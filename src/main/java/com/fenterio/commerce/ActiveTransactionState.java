/*
 * A transaction state in which cancelling is allowed. It keeps the idle state's start and continue
 * handling, and it passes cancellation to the processor through a listener proxy.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class ActiveTransactionState extends IdleTransactionState {
    @Override
    public ECCError cancelTransaction(Transaction transaction, ECLTenderInterface tender, ECLTransactionProcessingListener listener, TransactionProcessor transactionProcessor) {
        ProcessingListenerProxy proxyInTheMiddleListener = new ProcessingListenerProxy(listener, transactionProcessor);
        return transactionProcessor.doCancelTransaction(transaction, (Tender) tender, proxyInTheMiddleListener);
    }

    @Override
    public boolean canCancel() { return true; }
}
