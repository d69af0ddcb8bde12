/*
 * Enumerates EMV entry types, each carrying a code string used for case-insensitive parsing and
 * for the known-value check.
 */
package com.fenterio.commerce.datatype;

public enum ECLEmvEntryType {
    UNSET("UNSET"), UNKNOWN("00"), QUICKCHIP("QUICKCHIP");
    private final String code;

    ECLEmvEntryType(String code) {
        this.code = code;
    }

    /**
     * Linear scan comparing codes while ignoring case, so "quickchip" gives QUICKCHIP and "unset"
     * gives UNSET; null or any other code gives UNKNOWN.
     */
    public static ECLEmvEntryType fromCode(String code) {
        if (code != null) {
            final ECLEmvEntryType[] modes = values();
            final int count = modes.length;

            for(int i = 0; i < count; ++i) {
                ECLEmvEntryType mode = modes[i];
                if (code.equalsIgnoreCase(mode.code)) {
                    return mode;
                }
            }
        }

        return UNKNOWN;
    }

    public String getCode() {
        return this.code;
    }

    public boolean isKnownValue() {
        return isKnownValue(this);
    }

    public static boolean isKnownValue(ECLEmvEntryType emvEntryMode) {
        return emvEntryMode != null && emvEntryMode != UNSET && emvEntryMode != UNKNOWN;
    }
}
