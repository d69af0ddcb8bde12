/*
 * Maps "-", "1" and "0" to constants of this enum and any other code to UNKNOWN, using a map
 * filled from every constant at class load.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvFlowSuspendedStatus {
	UNKNOWN("-1"),
	NO_SUSPEND("-"),
	SUSPENDED("1"),
	RESUMED("0");

    private String statusId;
    private static final Map<String, IngenicoEmvFlowSuspendedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvFlowSuspendedStatus>();
        for (IngenicoEmvFlowSuspendedStatus status : EnumSet.allOf(IngenicoEmvFlowSuspendedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvFlowSuspendedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * "1" gives SUSPENDED and "0" gives RESUMED; the id strings are stored exactly as declared, so
     * this pairing is fixed by the constant list.
     */
    public static IngenicoEmvFlowSuspendedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvFlowSuspendedStatus.UNKNOWN;
    }
}
