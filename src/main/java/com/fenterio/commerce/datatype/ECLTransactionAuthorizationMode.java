package com.fenterio.commerce.datatype;

/**
 * Who authorized a transaction.
 */
public enum ECLTransactionAuthorizationMode {
    ISSUER
}
