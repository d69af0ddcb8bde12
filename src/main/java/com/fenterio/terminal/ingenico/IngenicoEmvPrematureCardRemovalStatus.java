/*
 * Translates a premature-card-removal status code from a terminal message into an enum constant by
 * looking it up in a static table filled from every constant.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Current Transaction Premature Card Removal Status. Indicates the card was removed before the terminal gave a result
 */
public enum IngenicoEmvPrematureCardRemovalStatus {

    UNKNOWN("-1"),
    NO_PREMATURE_CARD_REMOVAL_DETECTED("-"), // 0x2D
    PREMATURE_CARD_REMOVAL_DETECTED("R"); // 0x52

    private static final Map<String, IngenicoEmvPrematureCardRemovalStatus> byId = new HashMap<>();

    static {
        // The table holds one entry per constant, keyed by its code; if two constants shared a
        // code, only the later one would be reachable.
        for (IngenicoEmvPrematureCardRemovalStatus prematureCardRemovalStatus : EnumSet.allOf(IngenicoEmvPrematureCardRemovalStatus.class)) {
            byId.put(prematureCardRemovalStatus.getId(), prematureCardRemovalStatus);
        }
    }

    private String code;

    IngenicoEmvPrematureCardRemovalStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    public static IngenicoEmvPrematureCardRemovalStatus getStatusById(String id) {
        // Unknown codes, null included, fall back to UNKNOWN rather than null, so callers can
        // compare the result without a null check. For example, "R" gives
        // PREMATURE_CARD_REMOVAL_DETECTED while "r" gives UNKNOWN.
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
