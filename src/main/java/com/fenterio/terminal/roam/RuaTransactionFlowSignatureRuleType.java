package com.fenterio.terminal.roam;

public enum RuaTransactionFlowSignatureRuleType {
    /** A credit card read without EMV (swipe, contactless MSD) needs a signature. */
    NON_EMV_CREDIT_SIGNATURE_REQUIRED
}
