/*
 * Collects the settings of one transaction as mutable properties that the transaction flow reads
 * while it runs. The flow checks the reader modes and the base amount before it starts, and it
 * uses the type and amount to build its first command. It consults the signature rules and the
 * signature option after the host has answered. Transaction type starts as SALE, while payment
 * types and signature rules start empty and are filled through their collections rather than
 * through setters.
 */
package com.fenterio.terminal.roam.dto;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.terminal.roam.CardReaderModes;
import com.fenterio.terminal.roam.RuaPaymentType;
import com.fenterio.terminal.roam.RuaTransactionFlowSignatureRuleType;
import com.fenterio.terminal.roam.RuaTransactionType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * What a transaction is: type, amount, accepted cards and interfaces, gratuity, cashback and
 * signature rules.
 */
public class RuaTransactionFlowProperties {

    private CardReaderModes supportedCardReaderModes;
    private ECLMoney transactionBaseAmount;
    private RuaTransactionType transactionType = RuaTransactionType.SALE;
    private boolean useGratuityFlow;
    private boolean gratuityCustomEntryAllowed;
    private boolean cashbackSupported;
    private ECLMoney cashBackLimit;
    /**
     * The getter returns this set by reference, so callers add allowed types to it directly.
     */
    private final Set<RuaPaymentType> allowedPaymentTypes = EnumSet.noneOf(RuaPaymentType.class);
    /**
     * Rules are only ever appended, and duplicates are kept; hasSignatureRule only asks whether
     * some rule has a given type.
     */
    private final List<RuaTransactionFlowSignatureRule> signatureRules = new ArrayList<RuaTransactionFlowSignatureRule>();
    private ECLSignatureOption signatureOption;

    public CardReaderModes getSupportedCardReaderModes() {
        return supportedCardReaderModes;
    }

    public void setSupportedCardReaderModes(CardReaderModes supportedCardReaderModes) {
        this.supportedCardReaderModes = supportedCardReaderModes;
    }

    public ECLMoney getTransactionBaseAmount() {
        return transactionBaseAmount;
    }

    public void setTransactionBaseAmount(ECLMoney transactionBaseAmount) {
        this.transactionBaseAmount = transactionBaseAmount;
    }

    public RuaTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(RuaTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public void setUseGratuityFlow(boolean useGratuityFlow) {
        this.useGratuityFlow = useGratuityFlow;
    }

    public void setGratuityCustomEntryAllowed(boolean gratuityCustomEntryAllowed) {
        this.gratuityCustomEntryAllowed = gratuityCustomEntryAllowed;
    }

    public void setCashbackSupported(boolean cashbackSupported) {
        this.cashbackSupported = cashbackSupported;
    }

    public void setCashBackLimit(ECLMoney cashBackLimit) {
        this.cashBackLimit = cashBackLimit;
    }

    /** Empty: every payment type is allowed. */
    public Set<RuaPaymentType> getAllowedPaymentTypes() {
        return allowedPaymentTypes;
    }

    public void addTransactionFlowSignatureRule(RuaTransactionFlowSignatureRule rule) {
        signatureRules.add(rule);
    }

    /**
     * Scans the rules in order and stops at the first one whose type matches; a null type matches
     * only a rule that was built with a null type.
     */
    public boolean hasSignatureRule(RuaTransactionFlowSignatureRuleType type) {
        for (RuaTransactionFlowSignatureRule rule : signatureRules) {
            if (rule.getType() == type) {
                return true;
            }
        }
        return false;
    }

    public ECLSignatureOption getSignatureOption() {
        return signatureOption;
    }

    public void setSignatureOption(ECLSignatureOption signatureOption) {
        this.signatureOption = signatureOption;
    }
}
