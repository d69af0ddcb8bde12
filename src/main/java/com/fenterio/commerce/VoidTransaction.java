/*
 * Represents a void as a Transaction of type VOID that holds only an amount and a transaction
 * identifier; tax, gratuity and discount are never required.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

class VoidTransaction extends Transaction implements ECLVoidTransactionInterface {

    private String identifier;
    private ECLMoney amount;

    VoidTransaction(ECLMoney amount) {
        super(ECLTransactionType.VOID);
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

    @Override
    public String getTransactionIdentifier() {
        return identifier;
    }

    @Override
    public void setTransactionIdentifier(String value) {
        identifier = value;
    }

    public ECLMoney getAmount() {
        return amount;
    }

    public void setAmount(ECLMoney value) {
        amount = value;
    }

    @Override
    public ECLCurrencyCode getCurrencyCode() {
        // The currency comes from the amount, so it follows setAmount and is null while no amount
        // is set.
        return amount != null ? amount.getCurrencyCode() : null;
    }
}
