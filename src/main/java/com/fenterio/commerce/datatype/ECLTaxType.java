package com.fenterio.commerce.datatype;

/**
 * Kinds of tax on a transaction.
 */
public enum ECLTaxType {
    SALE_GENERAL,
    IVU_STATE,
    IVU_MUNICIPALITY
}
