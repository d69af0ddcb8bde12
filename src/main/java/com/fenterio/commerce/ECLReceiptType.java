package com.fenterio.commerce;

/**
 * Kind of receipt: one built from a transaction just processed, or one built from a search result.
 */
public enum ECLReceiptType {
    TRANSACTION,
    HISTORICAL
}
