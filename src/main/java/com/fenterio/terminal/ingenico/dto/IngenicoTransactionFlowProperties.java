/*
 * Collects the options that shape a card transaction flow: reader modes, transaction type, allowed
 * payment and account types, base amount, gratuity and cashback settings, signature rules, AVS
 * ZIP, card presence and reversal. Scalar fields are replaced by their setters. The two EnumSets
 * and the gratuity list are final containers whose setters clear and refill them, so references
 * already taken from the getters see the new contents. A null passed to those setters empties the
 * container rather than storing null. Signature rules can only be appended, one at a time.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.terminal.ingenico.CardReaderModes;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class IngenicoTransactionFlowProperties {
    private CardReaderModes supportedCardReaderModes;
    private String originalTransactionAid;
    /**
     * Tri-state card presence; null until set, like the other fields in this group.
     */
    private ECLTriState cardPresent;
    private ECLSignatureOption signatureOption;
    private String avsZip;

    private IngenicoTransactionType transactionType = null;

    /**
     * Final and created empty, so getAllowedPaymentTypes and getAllowedAccountTypes never return
     * null.
     */
    private final EnumSet<IngenicoPaymentType> allowedPaymentTypes = EnumSet.noneOf(IngenicoPaymentType.class);
    private final EnumSet<IngenicoAccountType> allowedAccountTypes = EnumSet.noneOf(IngenicoAccountType.class);
    private ECLMoney transactionBaseAmount = null;

    /**
     * Gratuity settings: the flow flag, the preset quick values and whether a custom amount may be
     * typed; all default to off or empty.
     */
    private boolean useGratuityFlow = false;
    private final List<GratuityQuickValue> gratuityQuickValues = new ArrayList<>();
    private boolean gratuityCustomEntryAllowed = false;
    /**
     * Cashback defaults to unsupported with a null limit; the flag and the limit are set
     * independently and never checked against each other.
     */
    private boolean cashbackSupported = false;
    private ECLMoney cashBackLimit = null;

    /**
     * Appended in call order by addTransactionFlowSignatureRule; duplicates and null entries are
     * kept, since ArrayList accepts both.
     */
    private final List<IngenicoTransactionFlowSignatureRule> transactionFlowSignatureRules = new ArrayList<>();

    /**
     * Reversal is allowed unless turned off, while the other flags here start false.
     */
    private boolean reverseAllowed = true;
    private boolean skipAmountOnCardEntryPrompt = false;

    public String getOriginalTransactionAid() {
        return originalTransactionAid;
    }

    public void setOriginalTransactionAid(String originalTransactionAid) {
        this.originalTransactionAid = originalTransactionAid;
    }

    public CardReaderModes getSupportedCardReaderModes() {
        return supportedCardReaderModes;
    }

    public void setSupportedCardReaderModes(CardReaderModes supportedCardReaderModes) {
        this.supportedCardReaderModes = supportedCardReaderModes;
    }

    public IngenicoTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(IngenicoTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Returns the live set, so changes made through it affect these properties directly.
     */
    public EnumSet<IngenicoPaymentType> getAllowedPaymentTypes() {
        return allowedPaymentTypes;
    }

    /**
     * Copies the elements into the existing set instead of keeping the caller's set, so later
     * changes to the argument don't leak in; for example, a call with two types followed by a call
     * with null leaves the set empty.
     */
    public void setAllowedPaymentTypes(EnumSet<IngenicoPaymentType> allowedPaymentTypes) {
        this.allowedPaymentTypes.clear();
        if(allowedPaymentTypes != null) {
            this.allowedPaymentTypes.addAll(allowedPaymentTypes);
        }
    }

    public EnumSet<IngenicoAccountType> getAllowedAccountTypes() {
        return allowedAccountTypes;
    }

    /**
     * Same clear-then-copy rule as setAllowedPaymentTypes, with null leaving the set empty.
     */
    public void setAllowedAccountTypes(EnumSet<IngenicoAccountType> allowedAccountTypes) {
        this.allowedAccountTypes.clear();
        if(allowedAccountTypes != null) {
            this.allowedAccountTypes.addAll(allowedAccountTypes);
        }
    }

    public ECLMoney getTransactionBaseAmount() {
        return transactionBaseAmount;
    }

    public void setTransactionBaseAmount(ECLMoney transactionBaseAmount) {
        this.transactionBaseAmount = transactionBaseAmount;
    }

    public boolean useGratuityFlow() {
        return useGratuityFlow;
    }

    public void setUseGratuityFlow(boolean useGratuityFlow) {
        this.useGratuityFlow = useGratuityFlow;
    }

    /**
     * Clears and refills the final list, so a null or empty argument removes all quick values, and
     * the caller's list object is never kept.
     */
    public void setGratuityQuickValues(List<GratuityQuickValue> gratuityQuickValues) {
        this.gratuityQuickValues.clear();
        if(gratuityQuickValues != null) {
            this.gratuityQuickValues.addAll(gratuityQuickValues);
        }
    }

    public void setGratuityCustomEntryAllowed(boolean gratuityCustomEntryAllowed) {
        this.gratuityCustomEntryAllowed = gratuityCustomEntryAllowed;
    }

    /**
     * Returns the live list, so edits made through it change the stored quick values.
     */
    public List<GratuityQuickValue> getGratuityQuickValues() {
        return gratuityQuickValues;
    }

    public boolean isGratuityCustomEntryAllowed() {
        return gratuityCustomEntryAllowed;
    }

    public boolean isCashbackSupported() {
        return cashbackSupported;
    }

    public void setCashbackSupported(boolean isCashbackSupported) {
        this.cashbackSupported = isCashbackSupported;
    }

    public ECLMoney getCashBackLimit() {
        return cashBackLimit;
    }

    public void setCashBackLimit(ECLMoney cashBackLimit) {
        this.cashBackLimit = cashBackLimit;
    }

    public List<IngenicoTransactionFlowSignatureRule> getTransactionFlowSignatureRules() {
        return transactionFlowSignatureRules;
    }

    /**
     * No replacement or removal exists; each call appends one rule after those already added.
     */
    public void addTransactionFlowSignatureRule(IngenicoTransactionFlowSignatureRule transactionFlowSignatureRule) {
        transactionFlowSignatureRules.add(transactionFlowSignatureRule);
    }

    public String getAvsZip() {
        return avsZip;
    }

    public void setAvsZip(String avsZip) {
        this.avsZip = avsZip;
    }

    public ECLTriState getCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(ECLTriState cardPresent) {
        this.cardPresent = cardPresent;
    }

    public ECLSignatureOption getSignatureOption() {
        return signatureOption;
    }

    public void setSignatureOption(ECLSignatureOption signatureOption) {
        this.signatureOption = signatureOption;
    }

    public boolean isReverseAllowed() {
        return reverseAllowed;
    }

    public void setReverseAllowed(boolean reverseAllowed) {
        this.reverseAllowed = reverseAllowed;
    }

    public boolean getSkipAmountOnCardEntryPrompt() {
        return skipAmountOnCardEntryPrompt;
    }

    public void setSkipAmountOnCardEntryPrompt(boolean skipAmountOnCardEntryPrompt) {
        this.skipAmountOnCardEntryPrompt = skipAmountOnCardEntryPrompt;
    }

}
