/*
 * Maps the single-character code for whether the post-confirmation wait has started to an enum
 * constant, using a lookup table built once when the class loads.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvPostConfirmationWaitStartedStatus {

    UNKNOWN("-1"),
    POST_CONFIRMATION_WAIT_NOT_STARTED("-"), /* 0x2D */
    POST_CONFIRMATION_WAIT_STARTED("S"); /* 0x53 */

    private static final Map<String, IngenicoEmvPostConfirmationWaitStartedStatus> byId = new HashMap<>();

    static {
        for (IngenicoEmvPostConfirmationWaitStartedStatus lastPinTryStatus : EnumSet.allOf(IngenicoEmvPostConfirmationWaitStartedStatus.class)) {
            byId.put(lastPinTryStatus.getId(), lastPinTryStatus);
        }
    }

    private String code;

    IngenicoEmvPostConfirmationWaitStartedStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    public static IngenicoEmvPostConfirmationWaitStartedStatus getStatusById(String id) {
        // Lookup is exact and case-sensitive, so any code not in the table, including null or "s",
        // yields UNKNOWN. Passing "-1" also yields UNKNOWN, because that constant registers its
        // own code.
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
