package com.fenterio.commerce.datatype;

/**
 * Transport encryption for a device connection.
 */
public enum ECLEncryptionScheme {
    NONE,
    TLS_12
}
