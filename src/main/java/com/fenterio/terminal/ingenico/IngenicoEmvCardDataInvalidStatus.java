/*
 * Maps the codes "-", "I" and "N" to constants of this enum and anything else to UNKNOWN; lookups
 * go through a map keyed by each constant's id.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvCardDataInvalidStatus {
	UNKNOWN("-1"),
	NO_INVALID_CARD_DATA_DETECTED("-"),
	INVALID_FALLBACK_ALLOWED("I"),
	INVALID_FALLBACK_NOT_ALLOWED("N");

    private String statusId;
    private static final Map<String, IngenicoEmvCardDataInvalidStatus> valuesById;

    static {
        // The map is filled here rather than in the constructor because enum constructors may not
        // touch non-constant static fields; all constants already exist when this block runs.
        valuesById = new HashMap<String, IngenicoEmvCardDataInvalidStatus>();
        for (IngenicoEmvCardDataInvalidStatus status : EnumSet.allOf(IngenicoEmvCardDataInvalidStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvCardDataInvalidStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    public static IngenicoEmvCardDataInvalidStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvCardDataInvalidStatus.UNKNOWN;
    }
}
