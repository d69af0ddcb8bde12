/*
 * Holds the figures for a gratuity verification: base amount, gratuity amount, gratuity percentage
 * and final amount, all fixed in the constructor. The values are stored as given. Nothing here
 * derives the final amount from the others or checks that they agree.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;

import java.math.BigDecimal;

public class IngenicoGratuityValueVerificationRequest {
    private final ECLMoney baseAmount;
    private final ECLMoney gratuityAmount;
    private final BigDecimal gratuityPercentage;
    private final ECLMoney finalAmount;

    public IngenicoGratuityValueVerificationRequest(ECLMoney baseAmount, ECLMoney gratuityAmount, BigDecimal gratuityPercentage, ECLMoney finalAmount) {
        this.baseAmount = baseAmount;
        this.gratuityAmount = gratuityAmount;
        this.gratuityPercentage = gratuityPercentage;
        this.finalAmount = finalAmount;
    }

    public ECLMoney getBaseAmount() {
        return this.baseAmount;
    }

    public ECLMoney getGratuityAmount() {
        return this.gratuityAmount;
    }

    public BigDecimal getGratuityPercentage() {
        return this.gratuityPercentage;
    }

    public ECLMoney getFinalAmount() {
        return this.finalAmount;
    }
}
