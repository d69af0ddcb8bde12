/*
 * Pairs a signature rule type, fixed at construction, with an optional transaction amount limit
 * that can be changed later. The limit stays null until set, and no amount is compared against it
 * here.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.IngenicoTransactionFlowSignatureRuleType;

public class IngenicoTransactionFlowSignatureRule {
    private ECLMoney transactionAmountLimit = null;
    private final IngenicoTransactionFlowSignatureRuleType ruleType;

    public IngenicoTransactionFlowSignatureRule(IngenicoTransactionFlowSignatureRuleType ruleType) {
        this.ruleType = ruleType;
    }

    public IngenicoTransactionFlowSignatureRuleType getRuleType() {
        return ruleType;
    }

    public ECLMoney getTransactionAmountLimit() {
        return transactionAmountLimit;
    }

    public void setTransactionAmountLimit(ECLMoney transactionAmountLimit) {
        this.transactionAmountLimit = transactionAmountLimit;
    }
}
