/*
 * Reports the result of gratuity entry as both the quick value selection made and the resulting
 * gratuity amount, each fixed at construction. The two are stored independently, and nothing here
 * checks that the amount matches the selection.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.gratuity.IngenicoGratuityQuickValueSelection;

public class IngenicoGratuityEntryResponse {
    private final IngenicoGratuityQuickValueSelection gratuityQuickSelection;
    private final ECLMoney gratuityAmount;

    public IngenicoGratuityEntryResponse(final IngenicoGratuityQuickValueSelection gratuityQuickSelection, final ECLMoney gratuityAmount) {
        this.gratuityQuickSelection = gratuityQuickSelection;
        this.gratuityAmount = gratuityAmount;
    }

    public ECLMoney getGratuityAmount() {
        return this.gratuityAmount;
    }

    public IngenicoGratuityQuickValueSelection getGratuityQuickSelection() {
        return this.gratuityQuickSelection;
    }
}
