/*
 * Named statuses, each carrying a one-digit code string, with a static lookup table from code to
 * constant built at class load.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoVariableResponseStatus {

    SUCCESS("2"),

    ERROR("3"),

    INSUFFICIENT_MEMORY("4"),

    INVALID_ID("5"),

    NO_DATA("6");

    private static final Map<String, IngenicoVariableResponseStatus> statusesById = new HashMap<String, IngenicoVariableResponseStatus>();

    static {
        for (IngenicoVariableResponseStatus status : EnumSet.allOf(IngenicoVariableResponseStatus.class)) {
            statusesById.put(status.getId(), status);
        }
    }

    private String id;

    private IngenicoVariableResponseStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Returns null for any code outside "2" to "6", for example "0", "1" or null.
     */
    public static IngenicoVariableResponseStatus getStatusById(String id) {
        return statusesById.get(id);
    }
}
