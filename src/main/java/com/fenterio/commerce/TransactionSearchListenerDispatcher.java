/*
 * Wraps a transaction search listener so that both result callbacks run through the dispatcher
 * rather than on the thread that reports them. Each call posts one runnable and returns at once.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.List;

/**
 * Dispatch a ECLTransactionSearchListener. Forces its callbacks
 * onto the given dispatcher.
 *
 */
class TransactionSearchListenerDispatcher implements ECLTransactionSearchListener
{
    private ECLTransactionSearchListener listener;
    private ECLDispatcher dispatcher;

    TransactionSearchListenerDispatcher(ECLTransactionSearchListener listener, ECLDispatcher queue){
        this.listener = listener;
        this.dispatcher = queue;
    }

    @Override
    public void transactionSearchDidSucceed(final ECLTransactionSearchCriteriaInterface criteria,
                                            final List<ECLTransactionSearchResult> results) {
        // The criteria and the results list are captured by reference, not copied, when the
        // runnable is built.
        dispatcher.postRunnable( () -> {listener.transactionSearchDidSucceed(criteria, results);});
    }

    @Override
    public void transactionSearchDidFail(final ECLTransactionSearchCriteriaInterface criteria, final ECCError error) {
        dispatcher.postRunnable( () -> {listener.transactionSearchDidFail(criteria, error);});
    }

}
