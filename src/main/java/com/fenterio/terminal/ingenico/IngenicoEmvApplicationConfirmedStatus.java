/*
 * Resolves the code reporting whether the EMV application choice was confirmed, "-" when not
 * confirmed and a letter for accepted or rejected, to an enum constant through a map filled when
 * the enum loads.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvApplicationConfirmedStatus
{
    UNKNOWN ("-1"),
    NOT_CONFIRMED("-"),
    CONFIRMATION_ACCEPTED("A"),
    CONFIRMATION_REJECTED("R")
    ;

    private String statusId;
    /**
     * Keyed by each constant's id; it is filled in the static block because the constants exist
     * before static fields are initialized.
     */
    private final static Map<String, IngenicoEmvApplicationConfirmedStatus> statusById = new HashMap<>();

    static {
        for(IngenicoEmvApplicationConfirmedStatus applicationConfirmedStatus : EnumSet.allOf(IngenicoEmvApplicationConfirmedStatus.class))
            statusById.put(applicationConfirmedStatus.getId(), applicationConfirmedStatus);
    }

    IngenicoEmvApplicationConfirmedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Unmatched ids, null included, give UNKNOWN, so callers never see null.
     */
    public static IngenicoEmvApplicationConfirmedStatus getStatusById(String id) {
        if (statusById.containsKey(id))
            return statusById.get(id);
        else
            return UNKNOWN;
    }
}
