package com.fenterio.commerce.datatype;

/**
 * A yes/no value that can also be unknown.
 */
public enum ECLTriState {
    YES,
    NO,
    UNKNOWN
}
