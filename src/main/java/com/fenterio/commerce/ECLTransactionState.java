package com.fenterio.commerce;

/**
 * Settlement state of a transaction on the host.
 */
public enum ECLTransactionState {
    UNCOMMITTED,
    PARTIALLY_COMMITTED,
    COMMITTED,
    HOLD,
    VOID,
    UNDER_REVIEW,
    FAILED_DUE_TO_PRE_AUTH_RULE,
    FAILED_DUE_TO_POST_AUTH_RULE,
    FAILED_DUE_TO_FRAUD_PREVENTION,
    UNKNOWN
}
