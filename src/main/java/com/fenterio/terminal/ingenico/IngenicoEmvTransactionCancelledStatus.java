/*
 * Maps the transaction-cancelled status code to an enum constant, using a table the static
 * initializer builds from all constants and falling back to UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Current Transaction Cancelled Status
 */
public enum IngenicoEmvTransactionCancelledStatus {

    UNKNOWN("-1"),
    NOT_CANCELLED("-"), //  0x2D
    CANCELLED("C"); // 0x43

    private static final Map<String, IngenicoEmvTransactionCancelledStatus> byId = new HashMap<>();

    static {
        for (IngenicoEmvTransactionCancelledStatus transactionCancelledStatus : EnumSet.allOf(IngenicoEmvTransactionCancelledStatus.class)) {
            byId.put(transactionCancelledStatus.getId(), transactionCancelledStatus);
        }
    }

    private String code;

    IngenicoEmvTransactionCancelledStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * "C" yields CANCELLED and "-" yields NOT_CANCELLED; anything else, lowercase "c" or null
     * included, yields UNKNOWN rather than throwing.
     */
    public static IngenicoEmvTransactionCancelledStatus getStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
