/*
 * Maps the single-letter payment type code to a payment type constant through a static map built
 * from every constant.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Ingenico payment types
 */
public enum IngenicoPaymentType {

    DEBIT("A"),
    CREDIT("B"),
    EBT_CASH("C"),
    EBT_FOOD_STAMP("D"),
    STORE_CHARGE("E"),
    LOYALTY("F"),
    PAYPAL("G"),
    EMV("H");

    private static final Map<String, IngenicoPaymentType> byId = new HashMap<>();

    static {
        for (IngenicoPaymentType paymentType : EnumSet.allOf(IngenicoPaymentType.class)) {
            byId.put(paymentType.getId(), paymentType);
        }
    }

    private String code;

    IngenicoPaymentType(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * This enum has no UNKNOWN constant, so an unlisted or null id returns null rather than a
     * fallback, and callers must check for null. For example, "H" gives EMV and "h" gives null.
     */
    public static IngenicoPaymentType getPaymentTypeById(String id) {
        return byId.get(id);
    }

}
