/*
 * Resolves the codes "-" and "L" to their constants, and any other code to UNKNOWN, via a map
 * built from all three constants.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvLastPinTryStatus {
	UNKNOWN("-1"),
	NOT_LAST_PIN_TRY("-"),
	LAST_PIN_TRY("L");

    private String statusId;
    private static final Map<String, IngenicoEmvLastPinTryStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvLastPinTryStatus>();
        // EnumSet.allOf includes UNKNOWN too, so "-1" is a key and getStatusById("-1") returns
        // UNKNOWN through the map rather than the fallback.
        for (IngenicoEmvLastPinTryStatus status : EnumSet.allOf(IngenicoEmvLastPinTryStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvLastPinTryStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    public static IngenicoEmvLastPinTryStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvLastPinTryStatus.UNKNOWN;
    }
}
