package com.fenterio.commerce.datatype;

/**
 * How a device search reaches devices.
 */
public enum ECLConnectionMethod {
    INET,
    UNKNOWN
}
