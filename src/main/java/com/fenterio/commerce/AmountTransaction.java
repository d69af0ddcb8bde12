/*
 * A transaction that carries a single amount and never asks for tax, gratuity or discount; its
 * currency is taken from that amount.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

class AmountTransaction extends Transaction {
    private ECLMoney amount;

    /**
     * This is a AmountTransaction
     *
     * @param type   transaction type
     * @param amount transaction amount
     */
    AmountTransaction(ECLTransactionType type, ECLMoney amount) {
        super(type);
        // Stored as given; a null amount is accepted and only changes what getCurrencyCode
        // returns.
        this.amount = amount;
    }

    @Override
    public boolean isTaxRequired() {
        return false;
    }

    @Override
    public boolean isGratuityRequired() {
        return false;
    }

    @Override
    public boolean isDiscountRequired() {
        return false;
    }

    public ECLMoney getAmount() { return this.amount; }

    @Override
    public ECLCurrencyCode getCurrencyCode() {
        // A null amount gives a null currency instead of an exception.
        return this.amount != null ? this.amount.getCurrencyCode() : null;
    }
}
