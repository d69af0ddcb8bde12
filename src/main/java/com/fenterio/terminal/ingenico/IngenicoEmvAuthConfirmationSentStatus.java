/*
 * Converts the code recording whether the EMV authorization confirmation was sent, "-" for not
 * sent, "S" for sent or "F" for failed, into an enum constant through a load-time map.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvAuthConfirmationSentStatus
{
    UNKNOWN("-1"),
    NOT_SENT("-"),
    SENT("S"),
    SEND_FAILED("F")
    ;

    private String statusId;
    /**
     * Built once in the static block from every constant, keyed by id.
     */
    private final static Map<String, IngenicoEmvAuthConfirmationSentStatus> statusById = new HashMap<>();

    static {
        for(IngenicoEmvAuthConfirmationSentStatus authConfirmationSentStatus : EnumSet.allOf(IngenicoEmvAuthConfirmationSentStatus.class))
            statusById.put(authConfirmationSentStatus.getId(), authConfirmationSentStatus);
    }

    IngenicoEmvAuthConfirmationSentStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Ids missing from the map, including null, resolve to UNKNOWN, so the result is never null.
     */
    public static IngenicoEmvAuthConfirmationSentStatus getStatusById(String id) {
        if (statusById.containsKey(id))
            return statusById.get(id);
        else
            return UNKNOWN;
    }
}
