package com.fenterio.commerce.datatype;

/**
 * Extra facts the processing of a transaction reports with its outcome.
 */
public enum ECLTransactionProcessingResponseFlag {
    AUTH_REQUEST_MAC_VALIDATION_FAILED
}
