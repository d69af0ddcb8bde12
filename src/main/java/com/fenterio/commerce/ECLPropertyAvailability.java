package com.fenterio.commerce;

/**
 * When a property of a transaction search can be given: never, for a general search, or only when
 * searching by transaction identifier.
 */
public enum ECLPropertyAvailability {
    NEVER,
    SEARCH,
    TRANSACTION_IDENTIFIER_SEARCH
}
