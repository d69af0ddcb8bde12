package com.fenterio.commerce;

/**
 * Where a receipt can be sent.
 */
public enum ECLReceiptOutputType {
    PRINTER,
    EMAIL,
    SMS,
    FILE,
    TEXT
}
