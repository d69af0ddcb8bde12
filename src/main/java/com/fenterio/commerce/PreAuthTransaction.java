/*
 * A pre-authorisation transaction that holds an amount and an identifier, both changeable through
 * setters. The transaction type is passed in by the caller rather than fixed.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

class PreAuthTransaction
        extends Transaction
        implements ECLPreAuthTransactionInterface {
    /**
     * This is the transaction identifier
     */
    private String transactionIdentifier;

    /**
     * This is the pre-auth amount
     */
    private ECLMoney amount;

    /**
     * The identifier starts as null until setTransactionIdentifier is called.
     */
    PreAuthTransaction(ECLMoney amount, ECLTransactionType type) {
        super(type);
        this.amount = amount;
    }

    @Override
    public void setAmount(ECLMoney amount){
       this.amount = amount;
    }

    @Override
    public ECLMoney getAmount(){
        return this.amount;
    }

    @Override
    public String getTransactionIdentifier() {
        return this.transactionIdentifier;
    }

    @Override
    public void setTransactionIdentifier(String id) {
        this.transactionIdentifier = id;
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

    /**
     * Follows the current amount, so setAmount can change the reported currency; a null amount
     * gives null.
     */
    @Override
    public ECLCurrencyCode getCurrencyCode() {
        return this.amount != null ? this.amount.getCurrencyCode() : null;
    }

}
