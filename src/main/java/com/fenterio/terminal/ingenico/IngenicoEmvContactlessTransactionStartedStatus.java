/*
 * Maps the codes "-", "0" and "1" to constants and anything else to UNKNOWN; the codes are
 * strings, so numeric forms only match as text.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvContactlessTransactionStartedStatus {
	UNKNOWN("-1"),
	NO_CONTACTLESS_DETECTED("-"),
	STOPPED("0"),
	STARTED("1");

    private String statusId;
    private static final Map<String, IngenicoEmvContactlessTransactionStartedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvContactlessTransactionStartedStatus>();
        for (IngenicoEmvContactlessTransactionStartedStatus status : EnumSet.allOf(IngenicoEmvContactlessTransactionStartedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvContactlessTransactionStartedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * For example, "1" returns STARTED and "0" returns STOPPED, but " 1" or "01" returns UNKNOWN
     * because no trimming or parsing happens before the lookup.
     */
    public static IngenicoEmvContactlessTransactionStartedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvContactlessTransactionStartedStatus.UNKNOWN;
    }
}
