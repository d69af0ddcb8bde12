package com.fenterio.commerce;

/**
 * Kind of card account: credit or debit.
 */
public enum ECLCardType {
    CREDIT,
    DEBIT,
    UNKNOWN
}
