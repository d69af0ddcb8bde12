/*
 * Decodes code strings into constants of this enum with a lookup map prepared once in the static
 * initialiser; unmatched codes become UNKNOWN rather than null.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvContactlessErrorFlagStatus {
	UNKNOWN("-1"),
	NO_CONTACTLESS_DETECTED("-"),
	COLLISION_DETECTED("C"),
	RE_TAP_REQUIRED("R");

    private String statusId;
    private static final Map<String, IngenicoEmvContactlessErrorFlagStatus> valuesById;

    static {
        // The loop relies on EnumSet.allOf, which yields the constants in declaration order, so
        // the map covers all four without naming them.
        valuesById = new HashMap<String, IngenicoEmvContactlessErrorFlagStatus>();
        for (IngenicoEmvContactlessErrorFlagStatus status : EnumSet.allOf(IngenicoEmvContactlessErrorFlagStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvContactlessErrorFlagStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    public static IngenicoEmvContactlessErrorFlagStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvContactlessErrorFlagStatus.UNKNOWN;
    }
}
