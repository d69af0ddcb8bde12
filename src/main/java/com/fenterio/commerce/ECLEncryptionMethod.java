package com.fenterio.commerce;

/**
 * Key management method a card reader uses to encrypt data.
 */
public enum ECLEncryptionMethod {
    DUKPT,
    MASTER_SESSION,
    UNKNOWN
}
