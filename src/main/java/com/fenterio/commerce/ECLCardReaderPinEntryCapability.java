/*
 * Lists card reader PIN entry capabilities, each tied to a short string code that getCode returns.
 */
package com.fenterio.commerce;

public enum ECLCardReaderPinEntryCapability {
    UNKNOWN("0"),
    PIN_CAPABLE("1"),
    PIN_INCAPABLE("2"),
    PIN_CAPABLE_MPOS("3"),
    PIN_PAD_NOT_FUNCTIONAL("8");

    private final String code;

    ECLCardReaderPinEntryCapability(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null and UNKNOWN both count as unknown; any other member, even PIN_PAD_NOT_FUNCTIONAL, gives
     * true.
     */
    public static boolean isKnownValue(ECLCardReaderPinEntryCapability pinEntryCapability) {
        return pinEntryCapability != null && pinEntryCapability != UNKNOWN;
    }
}
