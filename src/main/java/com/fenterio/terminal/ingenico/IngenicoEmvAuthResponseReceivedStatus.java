/*
 * Converts status code strings into enum constants and back; the static map is filled once from
 * every constant, and getStatusById reads it.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvAuthResponseReceivedStatus {
	UNKNOWN("-1"),
	NOT_RECEIVED("-"),
	RECEIVED("R"),
	TIMEOUT("T"),
	HOST_UNAVAILABLE("H");

    private String statusId;
    private static final Map<String, IngenicoEmvAuthResponseReceivedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvAuthResponseReceivedStatus>();
        for (IngenicoEmvAuthResponseReceivedStatus status : EnumSet.allOf(IngenicoEmvAuthResponseReceivedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvAuthResponseReceivedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Codes must match exactly, including case: "R" gives RECEIVED, while "r", null or any absent
     * code gives UNKNOWN, since HashMap.containsKey finds no such key.
     */
    public static IngenicoEmvAuthResponseReceivedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvAuthResponseReceivedStatus.UNKNOWN;
    }
}
