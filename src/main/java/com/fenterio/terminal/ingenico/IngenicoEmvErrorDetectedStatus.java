/*
 * Converts code strings to constants of this enum through a static map, returning UNKNOWN when the
 * code is null or not present.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvErrorDetectedStatus {
	UNKNOWN("-1"),
	NO_FATAL_ERROR_DETECTED("-"),
	FATAL_ERROR_DETECTED("F"),
	TRACK2_DATA_CONSISTENCY_FAILED("K"),
	USER_INTERFACE_TIMEOUT("O");

    private String statusId;
    private static final Map<String, IngenicoEmvErrorDetectedStatus> valuesById;

    static {
        // The map is private and written only in this loop, so its contents stay as the loop
        // leaves them for the life of the class.
        valuesById = new HashMap<String, IngenicoEmvErrorDetectedStatus>();
        for (IngenicoEmvErrorDetectedStatus status : EnumSet.allOf(IngenicoEmvErrorDetectedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvErrorDetectedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    public static IngenicoEmvErrorDetectedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvErrorDetectedStatus.UNKNOWN;
    }
}
