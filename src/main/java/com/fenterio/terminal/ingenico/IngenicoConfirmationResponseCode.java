/*
 * Maps the one-letter confirmation response code to APPROVED, DECLINED, COMPLETED or ERROR through
 * a map built when the enum loads.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoConfirmationResponseCode {
    APPROVED("A"),
    DECLINED("D"),
    COMPLETED("C"),
    ERROR ("E")
    ;


    private String responseCode;

    private final static Map<String, IngenicoConfirmationResponseCode> byCode = new HashMap<>();
    static {
        for(IngenicoConfirmationResponseCode paymentType : EnumSet.allOf(IngenicoConfirmationResponseCode.class))
            byCode.put(paymentType.getCode(), paymentType);
    }

    IngenicoConfirmationResponseCode(String code) {
        this.responseCode = code;
    }

    /**
     * Returns the code associated with the enum
     */
    public String getCode() {
        return this.responseCode;
    }

    /**
     * There is no UNKNOWN fallback, unlike the other code lookups shown here: an unmatched or null
     * code returns null, so callers must check for it.
     */
    public static IngenicoConfirmationResponseCode getByCode(String code) {
        return byCode.get(code);
    }
}
