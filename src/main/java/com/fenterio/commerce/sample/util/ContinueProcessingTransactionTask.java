/*
 * Runs the resume step of a transaction that has already started on an AsyncTask background
 * thread. The parent task stores the account, transaction and tender, and doWork passes them, with
 * the caller's listener, to the account's transaction processor.
 */
package com.fenterio.commerce.sample.util;

import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLTenderInterface;
import com.fenterio.commerce.ECLTransactionInterface;
import com.fenterio.commerce.ECLTransactionProcessingListener;

public class ContinueProcessingTransactionTask extends TransactionProcessingTask {

    public ContinueProcessingTransactionTask(
        final ECLAccountInterface account,
        final ECLTransactionInterface transaction,
        final ECLTenderInterface tender) {

        super(account, transaction, tender);
    }

    @Override
    protected Void doWork(final ECLTransactionProcessingListener transactionProcessingListener) {
        account.getTransactionProcessor().continueProcessingTransaction(transaction, tender, transactionProcessingListener);
        // The task's result type is Void, so any outcome reaches the caller only through the
        // listener callbacks.
        return null;
    }
}
