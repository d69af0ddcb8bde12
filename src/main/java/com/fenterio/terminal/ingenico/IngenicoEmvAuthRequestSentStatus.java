/*
 * Converts the code recording whether the EMV authorization request was sent, "-" for not sent,
 * "S" for sent or "F" for failed, into an enum constant via a map filled at load time.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvAuthRequestSentStatus
{
    UNKNOWN("-1"),
    NOT_SENT("-"),
    SENT("S"),
    SEND_FAILED("F")
    ;

    private String statusId;
    /**
     * Filled in the static block from every constant, keyed by id.
     */
    private final static Map<String, IngenicoEmvAuthRequestSentStatus> statusById = new HashMap<>();

    static {
        for(IngenicoEmvAuthRequestSentStatus authRequestSentStatus : EnumSet.allOf(IngenicoEmvAuthRequestSentStatus.class))
            statusById.put(authRequestSentStatus.getId(), authRequestSentStatus);
    }

    IngenicoEmvAuthRequestSentStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Falls back to UNKNOWN for any unmatched or null id.
     */
    public static IngenicoEmvAuthRequestSentStatus getStatusById(String id) {
        if (statusById.containsKey(id))
            return statusById.get(id);
        else
            return UNKNOWN;
    }
}
