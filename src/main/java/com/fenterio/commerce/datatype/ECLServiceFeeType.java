package com.fenterio.commerce.datatype;

/**
 * How a service fee is worked out: a fixed amount or a percentage.
 */
public enum ECLServiceFeeType {
    FIXED_AMOUNT,
    PERCENTAGE
}
