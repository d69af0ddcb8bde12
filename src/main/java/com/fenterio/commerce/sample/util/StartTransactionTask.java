/*
 * Starts a new transaction on an AsyncTask background thread. doWork passes the stored account,
 * transaction and tender, with the caller's listener, to the transaction processor's
 * processTransaction call.
 */
package com.fenterio.commerce.sample.util;

import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLTenderInterface;
import com.fenterio.commerce.ECLTransactionInterface;
import com.fenterio.commerce.ECLTransactionProcessingListener;

public class StartTransactionTask extends TransactionProcessingTask {

    public StartTransactionTask(
        final ECLAccountInterface account,
        final ECLTransactionInterface transaction,
        final ECLTenderInterface tender) {

        super(account, transaction, tender);
    }

    @Override
    protected Void doWork(final ECLTransactionProcessingListener transactionProcessingListener) {
        account.getTransactionProcessor().processTransaction(transaction, tender, transactionProcessingListener);
        // Void result; progress and outcome are reported only through the listener.
        return null;
    }
}
