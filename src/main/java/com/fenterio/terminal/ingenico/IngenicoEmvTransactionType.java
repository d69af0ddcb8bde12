/*
 * Resolves the two-digit transaction type code into PURCHASE, REFUND or UNKNOWN through a static
 * map keyed by each constant's code.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Current transaction type: 00 purchase, 01 refund
 */
public enum IngenicoEmvTransactionType {

    UNKNOWN("-1"),
    PURCHASE("00"),
    REFUND("01");

    private static final Map<String, IngenicoEmvTransactionType> byId = new HashMap<>();

    static {
        for (IngenicoEmvTransactionType transactionType : EnumSet.allOf(IngenicoEmvTransactionType.class)) {
            byId.put(transactionType.getId(), transactionType);
        }
    }

    private String code;

    IngenicoEmvTransactionType(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * The code must match exactly, including the leading zero: "01" gives REFUND, while "1" or
     * null gives UNKNOWN.
     */
    public static IngenicoEmvTransactionType getTransactionTypeById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
