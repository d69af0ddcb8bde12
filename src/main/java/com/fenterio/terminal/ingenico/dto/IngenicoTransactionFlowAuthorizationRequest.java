/*
 * Mutable authorization request for a transaction flow. It adds the transaction type, payment and
 * account types, three amounts, card and PIN data and the transaction language to the PIN-entry,
 * surcharge, device mode, extra charge and entry mode settings it inherits. Every field here
 * starts null and each setter stores its argument unchanged, so a getter returns null for anything
 * not yet set.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoCardData;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoPinData;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;

public class IngenicoTransactionFlowAuthorizationRequest extends IngenicoTransactionFlowAuthorizationRequestBase {
    private IngenicoTransactionType transactionType = null;
    private IngenicoPaymentType paymentType = null;
    private IngenicoAccountType accountType = null;
    /**
     * Base, gratuity and authorization amounts are held separately; nothing here derives the
     * authorization amount from the other two or checks that they agree.
     */
    private ECLMoney transactionBaseAmount = null;
    private ECLMoney transactionGratuityAmount = null;
    private ECLMoney transactionAuthAmount = null;
    /**
     * Card and PIN data are held by reference; this request neither copies nor inspects them.
     */
    private IngenicoCardData cardData = null;
    private IngenicoPinData pinData = null;
    /**
     * Language to use for this transaction, null when not set.
     */
    private ECLLanguageInformation transactionLanguage = null;

    public IngenicoTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(IngenicoTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public IngenicoPaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(IngenicoPaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public IngenicoAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(IngenicoAccountType accountType) {
        this.accountType = accountType;
    }

    public ECLMoney getTransactionBaseAmount() {
        return transactionBaseAmount;
    }

    public void setTransactionBaseAmount(ECLMoney transactionBaseAmount) {
        this.transactionBaseAmount = transactionBaseAmount;
    }

    public ECLMoney getTransactionGratuityAmount() {
        return transactionGratuityAmount;
    }

    public void setTransactionGratuityAmount(ECLMoney transactionGratuityAmount) {
        this.transactionGratuityAmount = transactionGratuityAmount;
    }

    public ECLMoney getTransactionAuthAmount() {
        return transactionAuthAmount;
    }

    public void setTransactionAuthAmount(ECLMoney transactionAuthAmount) {
        this.transactionAuthAmount = transactionAuthAmount;
    }

    public IngenicoCardData getCardData() {
        return cardData;
    }

    public void setCardData(IngenicoCardData ingenicoCardData) { this.cardData = ingenicoCardData; }

    public IngenicoPinData getPinData() {
        return pinData;
    }

    public void setPinData(IngenicoPinData ingenicoPinData) {
        this.pinData = ingenicoPinData;
    }

    public ECLLanguageInformation getTransactionLanguage(){
        return transactionLanguage;
    }

    public void setTransactionLanguage(ECLLanguageInformation transactionLanguage){
        this.transactionLanguage = transactionLanguage;
    }
}
