/*
 * Lists where an extra charge is confirmed and parses option names case-insensitively through a
 * name map filled once when the class loads, with NO_MATCH as the parse result for anything
 * unrecognised.
 */
package com.fenterio.commerce.datatype;

import java.util.HashMap;
import java.util.Map;

public enum ECLExtraChargeConfirmationOption {
    UNSET,
    UNKNOWN,
    NO_MATCH,
    CARD_READER,
    IN_POS;
    /**
     * translate to enum by lookup
     */
    private static final Map<String, ECLExtraChargeConfirmationOption> optionsByName = new HashMap<>();

    static {
        final ECLExtraChargeConfirmationOption[] options = values();
        final int count = options.length;

        for (int i = 0; i < count; ++i) {
            ECLExtraChargeConfirmationOption extraChargeConfirmationOption = options[i];
            optionsByName.put(extraChargeConfirmationOption.name().toUpperCase(), extraChargeConfirmationOption);
        }
    }

    public boolean isKnownValue() {
        return isKnownValue(this);
    }

    /**
     * Null and the three placeholder values UNSET, UNKNOWN and NO_MATCH count as not known, so
     * only CARD_READER and IN_POS pass.
     */
    public static boolean isKnownValue(ECLExtraChargeConfirmationOption extraChargeConfirmationOption) {
        return extraChargeConfirmationOption != null && extraChargeConfirmationOption != UNSET && extraChargeConfirmationOption != NO_MATCH && extraChargeConfirmationOption != UNKNOWN;
    }

    /**
     * Input is uppercased to match the keys, so "in_pos" gives IN_POS; null or an unlisted name
     * gives NO_MATCH, not UNKNOWN.
     */
    public static ECLExtraChargeConfirmationOption lookupByName(String name) {
        ECLExtraChargeConfirmationOption extraChargeConfirmationOption = NO_MATCH;
        if (name != null && optionsByName.containsKey(name.toUpperCase())) {
            extraChargeConfirmationOption = optionsByName.get(name.toUpperCase());
        }

        return extraChargeConfirmationOption;
    }
}
