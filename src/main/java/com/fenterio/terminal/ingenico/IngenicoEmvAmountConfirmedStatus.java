/*
 * Resolves the code reporting whether the cardholder confirmed the EMV amount, "-" when not
 * confirmed and a letter for accepted or rejected, to an enum constant through a load-time map.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvAmountConfirmedStatus
{
    UNKNOWN("-1"),
    NOT_CONFIRMED("-"),
    CONFIRMATION_ACCEPTED("A"),
    CONFIRMATION_REJECTED("R")
    ;

    private String statusId;
    /**
     * Populated once in the static block, in declaration order; each id is distinct, so no
     * constant shadows another.
     */
    private final static Map<String, IngenicoEmvAmountConfirmedStatus> statusById = new HashMap<>();

    static {
        for(IngenicoEmvAmountConfirmedStatus amountConfirmedStatus : EnumSet.allOf(IngenicoEmvAmountConfirmedStatus.class))
            statusById.put(amountConfirmedStatus.getId(), amountConfirmedStatus);
    }

    IngenicoEmvAmountConfirmedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * An id not in the map, including null, yields UNKNOWN rather than null.
     */
    public static IngenicoEmvAmountConfirmedStatus getStatusById(String id) {
        if (statusById.containsKey(id))
            return statusById.get(id);
        else
            return UNKNOWN;
    }
}
