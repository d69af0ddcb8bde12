package com.fenterio.commerce;

/**
 * The means of payment of a transaction.
 */
public enum ECLTenderType {
    CARD,
    CASH,
    ELECTRONICCHECK,
    UNKNOWN
}
