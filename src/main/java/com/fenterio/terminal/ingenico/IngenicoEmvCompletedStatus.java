/*
 * Maps six code strings to constants, including separate codes for approval, decline and error,
 * and returns UNKNOWN for codes outside the map.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvCompletedStatus {
	UNKNOWN("-1"),
	NOT_COMPLETED("-"),
	COMPLETED("C"),
	COMPLETED_WITH_APPROVAL("A"),
	COMPLETED_WITH_DECLINE("D"),
	ERROR("E");

    private String statusId;
    private static final Map<String, IngenicoEmvCompletedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvCompletedStatus>();
        for (IngenicoEmvCompletedStatus status : EnumSet.allOf(IngenicoEmvCompletedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvCompletedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * For example, "A" returns COMPLETED_WITH_APPROVAL and "a" returns UNKNOWN, since String keys
     * match exactly and no lowercase code is stored.
     */
    public static IngenicoEmvCompletedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvCompletedStatus.UNKNOWN;
    }
}
