package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * How a TransactionProcessor starts, continues and cancels a transaction:
 * TransactionStateDelegate while no transaction runs, DelegatingTransactionProcessor while one
 * does.
 */
interface ProcessingStrategy {

    void startTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener);

    void continueTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener);

    ECCError cancelTransaction(TransactionProcessor transactionProcessor, Transaction transaction, Tender tender, ECLTransactionProcessingListener listener);
}
