/*
 * Turns the EMV-started status code into EMV_STARTED, EMV_NOT_STARTED or UNKNOWN through a static
 * map keyed by each constant's code.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Current Transaction EMV Started Status
 */
public enum IngenicoEmvStartedStatus {

    UNKNOWN("-1"),
    EMV_NOT_STARTED("-"), // 0x2D
    EMV_STARTED("S"); // 0x53

    private static final Map<String, IngenicoEmvStartedStatus> byId = new HashMap<>();

    static {
        for (IngenicoEmvStartedStatus startedStatus : EnumSet.allOf(IngenicoEmvStartedStatus.class)) {
            byId.put(startedStatus.getId(), startedStatus);
        }
    }

    private String code;

    IngenicoEmvStartedStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Case-sensitive exact match with an UNKNOWN fallback; a null id also gives UNKNOWN because
     * the map has no null key.
     */
    public static IngenicoEmvStartedStatus getStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
