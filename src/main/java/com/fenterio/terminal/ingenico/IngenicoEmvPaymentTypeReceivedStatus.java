/*
 * Resolves code strings to constants of this enum through a map keyed by getId, falling back to
 * UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvPaymentTypeReceivedStatus {
	UNKNOWN("-1"),
	NOT_RECEIVED("-"),
	REQUEST_RECEIVED("R"),
	RESPONSE_SENT("S");

    private String statusId;
    private static final Map<String, IngenicoEmvPaymentTypeReceivedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvPaymentTypeReceivedStatus>();
        for (IngenicoEmvPaymentTypeReceivedStatus status : EnumSet.allOf(IngenicoEmvPaymentTypeReceivedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvPaymentTypeReceivedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * For example, "S" returns RESPONSE_SENT and "R" returns REQUEST_RECEIVED; since containsKey
     * is checked before get, a missing code yields UNKNOWN instead of null.
     */
    public static IngenicoEmvPaymentTypeReceivedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvPaymentTypeReceivedStatus.UNKNOWN;
    }
}
