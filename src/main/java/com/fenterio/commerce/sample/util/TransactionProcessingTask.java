/*
 * Provides the shared AsyncTask base for the start and continue transaction tasks. The constructor
 * fixes the account, transaction and tender, execute supplies the listener, and doInBackground
 * hands it to a subclass's doWork on the worker thread.
 */
package com.fenterio.commerce.sample.util;

import android.os.AsyncTask;

import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLTenderInterface;
import com.fenterio.commerce.ECLTransactionInterface;
import com.fenterio.commerce.ECLTransactionProcessingListener;

abstract class TransactionProcessingTask extends AsyncTask<ECLTransactionProcessingListener, Void, Void> {

    /**
     * Package-private final fields so subclasses can read them inside doWork.
     */
    final ECLAccountInterface account;
    final ECLTransactionInterface transaction;
    final ECLTenderInterface tender;

    TransactionProcessingTask(
        final ECLAccountInterface account,
        final ECLTransactionInterface transaction,
        final ECLTenderInterface tender) {

        this.account = account;
        this.transaction = transaction;
        this.tender = tender;
    }

    @Override
    protected Void doInBackground(final ECLTransactionProcessingListener... transactionProcessingListeners) {
        // Only the first listener is used. execute must be given at least one listener, or
        // indexing [0] throws ArrayIndexOutOfBoundsException.
        return doWork(transactionProcessingListeners[0]);
    }

    protected abstract Void doWork(final ECLTransactionProcessingListener transactionProcessingListener);
}
