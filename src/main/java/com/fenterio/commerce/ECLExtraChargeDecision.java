package com.fenterio.commerce;

/**
 * The cardholder's answer to an extra charge (surcharge or service fee).
 */
public enum ECLExtraChargeDecision {
    ACCEPT,
    DECLINE,
    CHANGE_CARD
}
