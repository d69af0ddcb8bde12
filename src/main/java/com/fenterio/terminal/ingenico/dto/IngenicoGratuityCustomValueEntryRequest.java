/*
 * Carries the base transaction amount into a custom gratuity entry step; it is fixed at
 * construction and stays null if null is passed.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;

public class IngenicoGratuityCustomValueEntryRequest {
    private final ECLMoney baseTransactionAmount;

    public IngenicoGratuityCustomValueEntryRequest(final ECLMoney baseTransactionAmount) {
        this.baseTransactionAmount = baseTransactionAmount;
    }

    public ECLMoney getBaseTransactionAmount() {
        return this.baseTransactionAmount;
    }
}
