/*
 * Decodes the preparation-sent status code into one of three outcomes or UNKNOWN by consulting a
 * map built at class load from every constant's code.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Current Transaction Preparation Sent Status
 */
public enum IngenicoEmvTransactionPreparationSentStatus {

    UNKNOWN("-1"),
    NOT_SENT("-"), // 0x2D
    SENT("S"), // 0x53
    SEND_FAILED("F"); // 0x46

    private static final Map<String, IngenicoEmvTransactionPreparationSentStatus> byId = new HashMap<>();

    static {
        // Each constant's code becomes its key, so adding a constant with a new code makes it
        // resolvable with no other change.
        for (IngenicoEmvTransactionPreparationSentStatus transactionPreparationSentStatus : EnumSet.allOf(IngenicoEmvTransactionPreparationSentStatus.class)) {
            byId.put(transactionPreparationSentStatus.getId(), transactionPreparationSentStatus);
        }
    }

    private String code;

    IngenicoEmvTransactionPreparationSentStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * For example, "F" gives SEND_FAILED; an unlisted or null code gives UNKNOWN, never null.
     */
    public static IngenicoEmvTransactionPreparationSentStatus getStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
