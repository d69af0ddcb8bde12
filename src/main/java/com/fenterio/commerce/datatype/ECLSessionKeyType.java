package com.fenterio.commerce.datatype;

/**
 * Session keys a card reader may need for a transaction.
 */
public enum ECLSessionKeyType {
    CANADA_PIN,
    CANADA_MAC
}
