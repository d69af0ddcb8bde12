package com.fenterio.commerce.datatype;

import java.util.HashMap;
import java.util.Map;

public enum ECLTerminalCardholderInputMode{

    /**
     * Represents an unset value for the ECLTerminalCardholderInputMode enum - applicable for an Enum of this type
     */
    UNSET,

    /**
     * Represents an unknown value for the ECLTerminalCardholderInputMode enum
     */
    UNKNOWN,

    /**
     * Represents a non-matching value for the ECLTerminalCardholderInputMode enum
     */
    NO_MATCH,

    /**
     * The POS device and cardholder are in the same physical location
     */
    IN_POS,

    /**
     * The POS device has a card reader
     */
    CARD_READER;

    /**
     * Declared above the static block so the map exists when the block fills it. Keys are
     * upper-cased constant names.
     */
    private static final Map<String, ECLTerminalCardholderInputMode> modesByName = new HashMap<>();

    static {
        // populate the lookup map with all TerminalCardholderInputMode enum constants
        for (ECLTerminalCardholderInputMode terminalCardholderInputMode: ECLTerminalCardholderInputMode.values()) {
            // Enum constants are created before this block runs, so values() is complete here.
            modesByName.put(terminalCardholderInputMode.name().toUpperCase(), terminalCardholderInputMode);
        }
    }

    /**
     * Gets whether or not the terminal cardholder input mode is a known value
     * @return boolean - true if the enum is not UNSET, UNKNOWN, or NO_MATCH
     */
    public boolean isKnownValue(){
        // Instance form that delegates to the static check. The static check also accepts null.
        return isKnownValue(this);
    }

    /**
     * Gets whether or not the terminal cardholder input mode is a known value
     * @param terminalCardholderInputMode the terminal cardholder input mode for which to check
     * @return boolean true if the terminal cardholder input mode is present and the specific lookup type is not
     *          NO_MATCH, UNSET, OR UNKNOWN
     */
    public static boolean isKnownValue(ECLTerminalCardholderInputMode terminalCardholderInputMode){

        // check not present or a not-found value
        boolean isKnownVal = terminalCardholderInputMode != null
                && terminalCardholderInputMode != UNSET
                && terminalCardholderInputMode != NO_MATCH
                && terminalCardholderInputMode != UNKNOWN;

        return isKnownVal;
    }

    /**
     * @param name of the TerminalCardholderInputMode
     * @return TerminalCardholderInputMode enum
     *          return NO_MATCH if lookup fails
     *          return the matching constant if found
     */
    public static ECLTerminalCardholderInputMode lookupByName(final String name) {
        // return NO_MATCH if lookup fails, or if name is null
        ECLTerminalCardholderInputMode terminalCardholderInputMode = NO_MATCH;

        // return enum if found
        if (name != null && modesByName.containsKey(name.toUpperCase())) {
            // Matching ignores case, so "in_pos" and "In_Pos" both give IN_POS.
            terminalCardholderInputMode = modesByName.get(name.toUpperCase());
        }

        // Never null. A null or unknown name yields NO_MATCH, which isKnownValue reports as
        // unknown.
        return terminalCardholderInputMode;
    }
}
