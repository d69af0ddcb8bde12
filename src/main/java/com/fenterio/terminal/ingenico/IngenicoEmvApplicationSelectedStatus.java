/*
 * Maps the code telling how the EMV application was selected, "-" for none, "M" for manual or "A"
 * for automatic, to an enum constant via a map built at load time.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvApplicationSelectedStatus
{
    UNKNOWN("-1"),
    NOT_SELECTED("-"),
    MANUALLY_SELECTED("M"),
    AUTOMATICALLY_SELECTED("A")
    ;

    private String statusId;
    /**
     * Filled in the static block once all constants exist; since every id is distinct, each
     * constant can be looked up.
     */
    private final static Map<String, IngenicoEmvApplicationSelectedStatus> statusById = new HashMap<>();

    static {
        for(IngenicoEmvApplicationSelectedStatus applicationSelectedStatus : EnumSet.allOf(IngenicoEmvApplicationSelectedStatus.class))
            statusById.put(applicationSelectedStatus.getId(), applicationSelectedStatus);
    }

    IngenicoEmvApplicationSelectedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Any id absent from the map, null included, returns UNKNOWN instead of null.
     */
    public static IngenicoEmvApplicationSelectedStatus getStatusById(String id) {
        if (statusById.containsKey(id))
            return statusById.get(id);
        else
            return UNKNOWN;
    }
}
