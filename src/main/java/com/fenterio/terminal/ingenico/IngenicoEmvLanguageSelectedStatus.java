/*
 * Looks up constants of this enum by their code strings through a static map, so a code read as
 * text becomes a constant in one call.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvLanguageSelectedStatus {
	UNKNOWN("-1"),
	NOT_SELECTED("-"),
	MANUALLY_SELECTED("M"),
	AUTOMATICALLY_SELECTED("A");

    private String statusId;
    private static final Map<String, IngenicoEmvLanguageSelectedStatus> valuesById;

    static {
        valuesById = new HashMap<String, IngenicoEmvLanguageSelectedStatus>();
        for (IngenicoEmvLanguageSelectedStatus status : EnumSet.allOf(IngenicoEmvLanguageSelectedStatus.class)) {
        	valuesById.put(status.getId(), status);
        }
    }

    IngenicoEmvLanguageSelectedStatus(String id) {
        this.statusId = id;
    }

    public String getId() {
        return statusId;
    }

    /**
     * For example, "A" returns AUTOMATICALLY_SELECTED, while "X" or null returns UNKNOWN because
     * the containsKey test fails first.
     */
    public static IngenicoEmvLanguageSelectedStatus getStatusById(String id) {
        if(valuesById.containsKey(id)) {
            return valuesById.get(id);
        }
        return IngenicoEmvLanguageSelectedStatus.UNKNOWN;
    }
}
