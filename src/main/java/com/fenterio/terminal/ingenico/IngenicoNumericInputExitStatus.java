/*
 * Decodes the exit status code of a numeric input operation into an enum constant such as
 * ENTER_PRESSED or INPUT_DECLINED, through a static map built from all constants with UNKNOWN as
 * the fallback.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * General exit statuses for the numeric input operation
 */
public enum IngenicoNumericInputExitStatus {

    UNKNOWN("-1"),
    ENTER_PRESSED("0"),
    CANCELLED_ON_DEVICE("1"),
    BUTTON_PRESSED("2"),
    INVALID_FORM("4"),
    INVALID_INPUT_FORMAT("5"),
    INVALID_PROMPT("6"),
    INPUT_BASE64_ENCODED("8"),
    INPUT_DECLINED("9"),
    ERROR_RETURNING_RESPONSE("E");

    private static final Map<String, IngenicoNumericInputExitStatus> byId = new HashMap<>();

    static {
        for (IngenicoNumericInputExitStatus exitStatus : EnumSet.allOf(IngenicoNumericInputExitStatus.class)) {
            byId.put(exitStatus.getId(), exitStatus);
        }
    }

    private String code;

    IngenicoNumericInputExitStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Exact-match lookup that does not change case: "E" gives ERROR_RETURNING_RESPONSE but "e"
     * gives UNKNOWN. Null and unlisted codes such as "3" give UNKNOWN too.
     */
    public static IngenicoNumericInputExitStatus getExitStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }


}
