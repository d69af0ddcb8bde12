package com.fenterio.terminal.roam.gratuity;

import com.fenterio.commerce.datatype.ECLMoney;

import java.math.BigDecimal;

/**
 * Defines a custom gratuity value, which can be used as a dynamic, or custom entry, gratuity value.
 *
 * In this case, it must be either a monetary amount, represented by an ECLMoney, or a percentage, represented
 * with a BigDecimal.
  */
public class GratuityQuickValue {

    /**
     * The public constructors set type and value together, so getType tells which class getValue
     * holds.
     */
    private GratuityQuickValueType type = null;
    private Object value = null;

    /**
     * Private, so every instance is built through a constructor that sets a type.
     */
    private GratuityQuickValue() {
        // Do not want this constructor to be called
    }

    public GratuityQuickValue(ECLMoney monetaryAmount) {
        this.type = GratuityQuickValueType.MONETARY_AMOUNT;
        this.value = monetaryAmount;
    }

    public GratuityQuickValue(BigDecimal percentage) {
        this.type = GratuityQuickValueType.PERCENTAGE;
        this.value = percentage;
    }

    public enum GratuityQuickValueType {
        MONETARY_AMOUNT,
        PERCENTAGE
    }

    public GratuityQuickValueType getType() {
        return this.type;
    }

    /**
     * The value associated with this gratuity type can be either a monetary amount or a percentage.
     *
     * If it's a monetary amount, it will be represented as an ECLMoney object
     * If it's a percentage, it will be represented with a BigDecimal
     *
     * @return    the quick amount associated with this type
     */
    public Object getValue() {
        // Cast according to getType: ECLMoney for MONETARY_AMOUNT, BigDecimal for PERCENTAGE.
        return this.value;
    }

}
