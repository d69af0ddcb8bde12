/*
 * Pairs each of the three constants with a code string and looks constants up by that code,
 * falling back to UNKNOWN for codes the map lacks.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvCardNotSupportedStatus {
	UNKNOWN("-1"),
	NO_STATUS_AVAILABLE("-"),
	CARD_NOT_SUPPORTED("N");

    /**
     * Set once by the constructor and read by getId, which supplies the key the static map stores
     * each constant under.
     */
    private String statusId;
    private static final Map<String, IngenicoEmvCardNotSupportedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvCardNotSupportedStatus>();
        for (IngenicoEmvCardNotSupportedStatus status : EnumSet.allOf(IngenicoEmvCardNotSupportedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvCardNotSupportedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    public static IngenicoEmvCardNotSupportedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvCardNotSupportedStatus.UNKNOWN;
    }
}
