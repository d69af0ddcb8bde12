/*
 * Returns the custom gratuity amount from a custom value entry step, which is set once in the
 * constructor.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;

public class IngenicoGratuityCustomValueEntryResponse {
    private final ECLMoney customGratuityValue;

    public IngenicoGratuityCustomValueEntryResponse(ECLMoney customGratuityValue) {
        this.customGratuityValue = customGratuityValue;
    }

    public ECLMoney getCustomGratuityValue() {
        return this.customGratuityValue;
    }
}
