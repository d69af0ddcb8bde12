/*
 * Whether a payment is processed as credit or debit.
 */
package com.fenterio.terminal.roam;

public enum RuaPaymentType {
    CREDIT,
    DEBIT
}
