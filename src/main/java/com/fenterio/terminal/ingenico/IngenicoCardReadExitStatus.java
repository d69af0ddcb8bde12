/*
 * Translates the exit code of a card read, a short string such as "0" or "A", into an enum
 * constant; lookups go through a map built once when the enum loads.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoCardReadExitStatus {
    UNKNOWN("-1"),
    SUCCESS("0"),
    BAD_READ("1"),
    CANCELLED_ON_DEVICE("2"),
    BUTTON_PRESSED("3"),
    CARD_FLOOR_LIMIT_EXCEEDED("4"),
    CARD_PROXIMITY_FLOOR_LIMIT_EXCEEDED("5"),
    INVALID_PROMPT("6"),
    ENCRYPTION_FAILED("7"),
    BAD_KEY_CARD("8"),
    CARD_DECLINED("9"),
    AMOUNT_NOT_SET("A"),
    INTERFACE_SWITCH_REQUESTED("I"),
    NO_AID_MATCH("N"),
    AT_LEAST_ONE_READER_DISABLED("R")
    ;

    private String statusId;
    /**
     * Filled in the static block rather than in the constructor, because the constants are built
     * before this static field is initialized.
     */
    private final static Map<String, IngenicoCardReadExitStatus> statusById = new HashMap<>();

    static {
        for(IngenicoCardReadExitStatus exitStatus : EnumSet.allOf(IngenicoCardReadExitStatus.class))
            statusById.put(exitStatus.getId(), exitStatus);
    }

    IngenicoCardReadExitStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * An id that is not in the map, null included, yields UNKNOWN rather than null.
     */
    public static IngenicoCardReadExitStatus getExitStatusById(String id) {
        if (statusById.containsKey(id))
            return statusById.get(id);
        else
            return UNKNOWN;
    }

}
