package com.fenterio.commerce.datatype;

/**
 * Kinds of device the SDK talks to.
 */
public enum ECLDeviceType {
    CARD_READER,
    PRINTER,
    CHECK_READER
}
