/*
 * Identifies the current step of an EMV transaction from a one-letter code, resolving it through a
 * static code-to-constant map. Unlike most of the neighbouring status lookups, this one normalizes
 * the case of the input first.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Steps of an EMV transaction
 */
public enum IngenicoEmvTransactionStep {

    UNKNOWN("-1"),
    EMV_START("A"),
    LANGUAGE_SELECTION("B"),
    APPLICATION_SELECTION("C"),
    APPLICATION_SELECTION_CONFIRMATION("D"),
    APPLICATION_FINAL_SELECTION("E"),
    GET_TRANSACTION_AMOUNT("F"),
    SET_PROPRIETARY_TAGS_AT_APPLICATION_SELECTION("G"),
    READ_APPLICATION_DATA_PAN_READY("H"),
    SET_PAYMENT_TYPE("I"),
    GET_CASHBACK_AMOUNT("J"),
    READ_APPLICATION_DATA_CHANGE_TRANSACTION_AMOUNT("K"),
    AMOUNT_CONFIRMATION("L"),
    ACCOUNT_SELECTION("M"),
    OFFLINE_PIN_ENTRY("N"),
    ONLINE_PIN_ENTRY("O"),
    LAST_TRANSACTION_DATA_REQUEST("P"),
    TERMINAL_ACTION_ANALYSIS("Q"),
    ONLINE_AUTHORIZATION_IN_PROGRESS("R"),
    EMV_STOP("S"),
    TRANSACTION_COMPLETE("U");

    private static final Map<String, IngenicoEmvTransactionStep> byId = new HashMap<>();

    static {
        for (IngenicoEmvTransactionStep transactionStep : EnumSet.allOf(IngenicoEmvTransactionStep.class)) {
            byId.put(transactionStep.getId(), transactionStep);
        }
    }

    private String code;

    IngenicoEmvTransactionStep(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Null or empty input short-circuits to UNKNOWN before toUpperCase is reached, since calling
     * toUpperCase on null would throw. The input is uppercased for both the check and the fetch,
     * so "r" resolves to ONLINE_AUTHORIZATION_IN_PROGRESS just as "R" does. A letter with no
     * constant, or a multi-character string, gives UNKNOWN.
     */
    public static IngenicoEmvTransactionStep getTransactionStepById(String id) {
        return ((id == null) || id.isEmpty()) ? UNKNOWN :
                (byId.containsKey(id.toUpperCase()) ? byId.get(id.toUpperCase()) : UNKNOWN);

    }
}
