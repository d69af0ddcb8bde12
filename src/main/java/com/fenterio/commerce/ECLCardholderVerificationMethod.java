package com.fenterio.commerce;

/**
 * How the cardholder was verified.
 */
public enum ECLCardholderVerificationMethod {
    PIN,
    SIGNATURE,
    PIN_AND_SIGNATURE,
    NO_CVM_REQUIRED,
    FAILED,
    UNKNOWN
}
