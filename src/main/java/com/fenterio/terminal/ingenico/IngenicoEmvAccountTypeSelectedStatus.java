/*
 * Maps the EMV account-type selection code, "-" for none or a letter for checking or savings, to
 * an enum constant via a map built when the enum loads.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvAccountTypeSelectedStatus
{
    UNKNOWN("-1"),
    NOT_SELECTED("-"),
    SELECTED_CHECKING("C"),
    SELECTED_SAVINGS("S")
    ;

    private String statusId;
    /**
     * Built in the static block after the constants exist; the constructor could not add to it,
     * since static fields are set only after every constant is constructed.
     */
    private final static Map<String, IngenicoEmvAccountTypeSelectedStatus> statusById = new HashMap<>();

    static {
        for(IngenicoEmvAccountTypeSelectedStatus accountTypeSelectedStatus : EnumSet.allOf(IngenicoEmvAccountTypeSelectedStatus.class))
            statusById.put(accountTypeSelectedStatus.getId(), accountTypeSelectedStatus);
    }

    IngenicoEmvAccountTypeSelectedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Returns UNKNOWN for any id missing from the map, null included, so the result is never null.
     */
    public static IngenicoEmvAccountTypeSelectedStatus getStatusById(String id) {
        if (statusById.containsKey(id))
            return statusById.get(id);
        else
            return UNKNOWN;
    }
}
