/*
 * Maps the status code of a MAC value verification response to an enum constant, using the same
 * code set and map-based lookup as the calculation status.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoMacValueVerificationResponseStatus {

    UNKNOWN("-1"),
    SUCCESS("0"),
    FAILURE("1"),
    SECURITY_APPLICATION_ERROR("9");

    private static final Map<String, IngenicoMacValueVerificationResponseStatus> byId = new HashMap<>();

    static {
        for (IngenicoMacValueVerificationResponseStatus status : EnumSet.allOf(IngenicoMacValueVerificationResponseStatus.class)) {
            byId.put(status.getId(), status);
        }
    }

    private String code;

    IngenicoMacValueVerificationResponseStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Exact, case-sensitive match; null or an unlisted code such as "5" gives UNKNOWN, which is
     * distinct from both SUCCESS and FAILURE.
     */
    public static IngenicoMacValueVerificationResponseStatus getStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
