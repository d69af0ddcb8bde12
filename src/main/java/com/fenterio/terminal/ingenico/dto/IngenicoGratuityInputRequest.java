/*
 * Passes the transaction amount into a gratuity input step; the value is fixed at construction.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;

public class IngenicoGratuityInputRequest {
    private final ECLMoney transactionAmount;

    public IngenicoGratuityInputRequest(final ECLMoney transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public ECLMoney getTransactionAmount() {
        return this.transactionAmount;
    }
}
