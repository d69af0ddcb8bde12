package com.fenterio.commerce;

/**
 * Account-specific validation a TransactionProcessor may be given; its issues are merged with the
 * tender's and the transaction's own.
 */
interface TransactionValidator {

    ECLValidationErrors validate(ECLTransactionInterface transaction, ECLTenderInterface tender);
}
