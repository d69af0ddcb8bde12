/*
 * Maps the status code of a MAC value calculation response to SUCCESS, FAILURE,
 * SECURITY_APPLICATION_ERROR or UNKNOWN by way of a static map built from all constants.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoMacValueCalculationResponseStatus {

    UNKNOWN("-1"),
    SUCCESS("0"),
    FAILURE("1"),
    SECURITY_APPLICATION_ERROR("9");

    private static final Map<String, IngenicoMacValueCalculationResponseStatus> byId = new HashMap<>();

    static {
        for (IngenicoMacValueCalculationResponseStatus status : EnumSet.allOf(IngenicoMacValueCalculationResponseStatus.class)) {
            byId.put(status.getId(), status);
        }
    }

    private String code;

    IngenicoMacValueCalculationResponseStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Any code outside the table, null included, resolves to UNKNOWN; for example, "2" gives
     * UNKNOWN.
     */
    public static IngenicoMacValueCalculationResponseStatus getStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
