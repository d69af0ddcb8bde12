package com.fenterio.commerce.datatype;

/**
 * What became of a credit surcharge.
 */
public enum ECLSurchargeStatus {
    APPLIED,
    NOT_APPLIED,
    DECLINED
}
