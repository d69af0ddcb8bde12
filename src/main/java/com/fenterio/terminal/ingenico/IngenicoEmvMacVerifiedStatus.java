/*
 * Converts code strings into constants of this enum with a static lookup map; codes outside it
 * resolve to UNKNOWN, so getStatusById never returns null.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvMacVerifiedStatus {
	UNKNOWN("-1"),
	NO_MAC_VERIFICATION_PERFORMED("-"),
	VERIFICATION_PASSED("P"),
	VERIFICATION_FAILED("F");

    private String statusId;
    private static final Map<String, IngenicoEmvMacVerifiedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvMacVerifiedStatus>();
        for (IngenicoEmvMacVerifiedStatus status : EnumSet.allOf(IngenicoEmvMacVerifiedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvMacVerifiedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * For example, "P" returns VERIFICATION_PASSED, "F" returns VERIFICATION_FAILED, and "p"
     * returns UNKNOWN because keys are compared exactly.
     */
    public static IngenicoEmvMacVerifiedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvMacVerifiedStatus.UNKNOWN;
    }
}
