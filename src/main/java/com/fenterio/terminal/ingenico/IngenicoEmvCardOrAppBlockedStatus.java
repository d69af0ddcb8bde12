/*
 * Turns the codes "-" and "B" into their constants and everything else into UNKNOWN, using a map
 * built in the static block.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvCardOrAppBlockedStatus {
	UNKNOWN("-1"),
	BLOCK_NOT_DETECTED("-"),
	BLOCK_DETECTED("B");

    private String statusId;
    private static final Map<String, IngenicoEmvCardOrAppBlockedStatus> valuesById;

    static {
        // Every id is distinct, so each put adds a new key; a repeated id would overwrite the
        // earlier entry and leave only the last-declared constant reachable by lookup.
        valuesById = new HashMap<String, IngenicoEmvCardOrAppBlockedStatus>();
        for (IngenicoEmvCardOrAppBlockedStatus status : EnumSet.allOf(IngenicoEmvCardOrAppBlockedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvCardOrAppBlockedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    public static IngenicoEmvCardOrAppBlockedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvCardOrAppBlockedStatus.UNKNOWN;
    }
}
