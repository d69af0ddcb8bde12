package com.fenterio.commerce.datatype;

/**
 * Encryption format of card data delivered by a reader.
 */
public enum ECLCardEncryptionFormat {
    NONE,
    INGENICO_GENERIC_TDES
}
