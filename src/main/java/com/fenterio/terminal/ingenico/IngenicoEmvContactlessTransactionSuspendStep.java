/*
 * Resolves lowercase letter codes to constants of this enum, with UNKNOWN for codes that are
 * absent; unlike the other enums here it has no "-" code, and its lookup method is
 * getTransactionStepById.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvContactlessTransactionSuspendStep {
	UNKNOWN("-1"),
	ONLINE_PIN_ENTRY("c"),
	MESSAGE_DISPLAY("d"),
	RETAP_REQUIRED("e"),
	DATA_BEFORE_TRANSACTION_RESULT("f"),
	TRANSACTION_COMPLETE("u");

    private String statusId;
    private static final Map<String, IngenicoEmvContactlessTransactionSuspendStep> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvContactlessTransactionSuspendStep>();
        for (IngenicoEmvContactlessTransactionSuspendStep step : EnumSet.allOf(IngenicoEmvContactlessTransactionSuspendStep.class)) {
        	valuesById.put(step.getId(), step);
        }
    }

    IngenicoEmvContactlessTransactionSuspendStep(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * Matching is case-sensitive: "c" returns ONLINE_PIN_ENTRY while "C" returns UNKNOWN, and null
     * also returns UNKNOWN because HashMap.containsKey(null) is false here.
     */
    public static IngenicoEmvContactlessTransactionSuspendStep getTransactionStepById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvContactlessTransactionSuspendStep.UNKNOWN;
    }
}
