/*
 * Resolves code strings to constants of this enum through a static map built from every constant
 * when the class initialises.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvCardInsertedStatus {
	UNKNOWN("-1"),
	NOT_INSERTED("-"),
	INSERTED("I"),
	REMOVED("R");

    private String statusId;
    private static final Map<String, IngenicoEmvCardInsertedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvCardInsertedStatus>();
        for (IngenicoEmvCardInsertedStatus status : EnumSet.allOf(IngenicoEmvCardInsertedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvCardInsertedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Checking containsKey before get means an absent key returns UNKNOWN instead of the null that
     * get alone would give; "-1" is itself a key and also returns UNKNOWN.
     */
    public static IngenicoEmvCardInsertedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvCardInsertedStatus.UNKNOWN;
    }
}
