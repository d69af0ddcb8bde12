/*
 * Carries the inputs for authorizing an EMV transaction: the transaction type fixed at
 * construction, the card source, tag data, base, gratuity and authorization amounts, language, raw
 * entry mode and entry type. It extends IngenicoTransactionFlowAuthorizationRequestBase. Each
 * value starts as null or an UNSET constant and is filled in by setters as the flow learns it. No
 * setter checks one value against another, so the three amounts are stored exactly as given.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLEmvEntryType;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

public class IngenicoEmvAuthorizationRequest extends IngenicoTransactionFlowAuthorizationRequestBase {
    private IngenicoCardSource cardSource;
    private IngenicoTlvData tlvData;
    private ECLMoney transactionBaseAmount;
    private ECLMoney transactionGratuityAmount;
    private ECLMoney transactionAuthAmount;
    private ECLLanguageInformation transactionLanguage;
    private String rawPosEntryMode;
    private ECLEmvEntryType emvEntryType;
    /**
     * Final and set only in the constructor, so a request keeps one transaction type for its whole
     * life; a null passed in stays null.
     */
    private final IngenicoTransactionType transactionType;

    public IngenicoEmvAuthorizationRequest(IngenicoTransactionType transactionType) {
        // Starts at UNSET rather than null, and setCardSource refuses null, so getCardSource never
        // returns null.
        this.cardSource = IngenicoCardSource.UNSET;
        this.tlvData = null;
        this.transactionBaseAmount = null;
        this.transactionGratuityAmount = null;
        this.transactionAuthAmount = null;
        this.transactionLanguage = null;
        this.rawPosEntryMode = null;
        this.emvEntryType = ECLEmvEntryType.UNSET;
        this.transactionType = transactionType;
    }

    public IngenicoTransactionType getTransactionType() {
        return this.transactionType;
    }

    public void setCardSource(IngenicoCardSource cardSource) {
        // A null argument is ignored and the previous source is kept, unlike the other setters,
        // which store null as given.
        if (cardSource != null)
            this.cardSource = cardSource;
    }

    public IngenicoCardSource getCardSource() {
        return this.cardSource;
    }

    public void setTlvData(IngenicoTlvData tlvData) {
        this.tlvData = tlvData;
    }

    public IngenicoTlvData getTlvData() {
        return this.tlvData;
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

    public ECLLanguageInformation getTransactionLanguage() {
        return transactionLanguage;
    }

    public void setTransactionLanguage(ECLLanguageInformation transactionLanguage) {
        this.transactionLanguage = transactionLanguage;
    }

    public String getRawPosEntryMode() {
        return rawPosEntryMode;
    }

    public void setRawPosEntryMode(String rawPosEntryMode) {
        this.rawPosEntryMode = rawPosEntryMode;
    }

    public ECLEmvEntryType getEmvEntryType() {
        return this.emvEntryType;
    }

    public void setEmvEntryType(ECLEmvEntryType emvEntryType) {
        // Accepts null, so after this call getEmvEntryType can return null even though the field
        // started at UNSET.
        this.emvEntryType = emvEntryType;
    }
}
