package com.fenterio.commerce;

/**
 * Whether the signature on a tender still has to be checked by the merchant.
 */
public enum ECLSignatureVerificationRequirement {
    NOT_REQUIRED,
    REQUIRED
}
