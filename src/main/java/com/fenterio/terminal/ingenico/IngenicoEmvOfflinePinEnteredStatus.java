/*
 * Maps the codes "-" and "P" to constants of this enum and all others to UNKNOWN, through a map
 * filled once when the class initialises.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvOfflinePinEnteredStatus {
	UNKNOWN("-1"),
	OFFLINE_PIN_NOT_ENTERED("-"),
	OFFLINE_PIN_ENTERED("P");

    private String statusId;
    /**
     * Static and final, so one map serves every lookup; it is assigned in the static block below,
     * which runs after the constants are built.
     */
    private static final Map<String, IngenicoEmvOfflinePinEnteredStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvOfflinePinEnteredStatus>();
        for (IngenicoEmvOfflinePinEnteredStatus status : EnumSet.allOf(IngenicoEmvOfflinePinEnteredStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvOfflinePinEnteredStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    public static IngenicoEmvOfflinePinEnteredStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvOfflinePinEnteredStatus.UNKNOWN;
    }
}
