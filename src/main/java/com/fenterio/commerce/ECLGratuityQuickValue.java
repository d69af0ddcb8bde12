package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;

import java.math.BigDecimal;

/**
 * A gratuity choice offered to the cardholder: either a monetary amount (an ECLMoney) or a
 * percentage (a BigDecimal). getValueType tells which of the two getValue holds.
 */
public class ECLGratuityQuickValue {

    public enum ECLGratuityQuickValueType {
        MONETARY_AMOUNT,
        PERCENTAGE
    }

    private final ECLGratuityQuickValueType valueType;
    private final Object value;

    public ECLGratuityQuickValue(ECLMoney monetaryAmount) {
        this.valueType = ECLGratuityQuickValueType.MONETARY_AMOUNT;
        this.value = monetaryAmount;
    }

    public ECLGratuityQuickValue(BigDecimal percentage) {
        this.valueType = ECLGratuityQuickValueType.PERCENTAGE;
        this.value = percentage;
    }

    public ECLGratuityQuickValueType getValueType() {
        return valueType;
    }

    /**
     * @return an ECLMoney for MONETARY_AMOUNT, a BigDecimal for PERCENTAGE
     */
    public Object getValue() {
        return value;
    }
}
