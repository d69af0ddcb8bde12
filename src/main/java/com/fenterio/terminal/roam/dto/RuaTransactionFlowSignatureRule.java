/*
 * Names one signature rule type for a transaction; the flow properties store these rules and look
 * them up by type alone.
 */
package com.fenterio.terminal.roam.dto;

import com.fenterio.terminal.roam.RuaTransactionFlowSignatureRuleType;

public class RuaTransactionFlowSignatureRule {

    private final RuaTransactionFlowSignatureRuleType type;

    public RuaTransactionFlowSignatureRule(RuaTransactionFlowSignatureRuleType type) {
        this.type = type;
    }

    public RuaTransactionFlowSignatureRuleType getType() {
        return type;
    }
}
