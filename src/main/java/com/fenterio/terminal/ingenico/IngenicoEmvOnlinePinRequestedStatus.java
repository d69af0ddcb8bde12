/*
 * Translates five code strings into constants of this enum and back, with UNKNOWN returned for
 * codes the static map lacks.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvOnlinePinRequestedStatus {
	UNKNOWN("-1"),
	NOT_REQUESTED("-"),
	PIN_ENTRY_REQUESTED("R"),
	PIN_ENTRY_CANCELLED("C"),
	PIN_ACCEPTED("A");

    private String statusId;
    private static final Map<String, IngenicoEmvOnlinePinRequestedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvOnlinePinRequestedStatus>();
        for (IngenicoEmvOnlinePinRequestedStatus status : EnumSet.allOf(IngenicoEmvOnlinePinRequestedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvOnlinePinRequestedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * For example, "C" returns PIN_ENTRY_CANCELLED and "A" returns PIN_ACCEPTED; a null id fails
     * containsKey and returns UNKNOWN, so callers need no null check on the result.
     */
    public static IngenicoEmvOnlinePinRequestedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvOnlinePinRequestedStatus.UNKNOWN;
    }
}
