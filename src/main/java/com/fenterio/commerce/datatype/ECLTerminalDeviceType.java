package com.fenterio.commerce.datatype;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries a two-character code. UNSET, NO_MATCH and UNKNOWN use null, "NOMATCH" and
 * "" instead, which differ from every real code.
 */
public enum ECLTerminalDeviceType implements Serializable {

    /**
     * Represents an unset value for the ECLTerminalDeviceType enum - applicable for an enum of this type
     */
    UNSET(null),

    /**
     * Represents a non-matching value for the ECLTerminalDeviceType enum
     */
    NO_MATCH("NOMATCH"),

    /**
     * Represents an unknown value for the ECLTerminalDeviceType enum
     */
    UNKNOWN(""),

    /**
     * Attended terminal - a physical terminal that is under the control of the merchant or the unit of the card
     * acceptance device. A merchant representative or financial institution must always be present to complete the
     * transaction, such as providing or verifying the card information. An attendant-operated point of sale terminal
     * that reads and captures information encoded on Track 1 and Track 2 is considered an attended authorized system.
     */
    ATTENDED_TERMINAL("00"),

    /**
     * Limited amount terminal - a terminal that does not accept cash and has the following characteristics: -
     * Automatic dispensing machines - Automated fuel dispensers - Self-service ticket machines in parking lots.
     */
    LIMITED_AMOUNT_TERMINAL("01"),

    /**
     * Unattended terminal with ATM capability - an automated self-service terminal with ATM capability in which the
     * card is present and the card information is obtained through a Track 1or Track 2 swipe.
     */
    UNATTENDED_TERMINAL_ATM("02"),

    /**
     * Unattended terminal with CAT capability - an automated self-service terminal that obtains card information
     * through a Track 1 or Track 2 read.
     */
    UNATTENDED_TERMINAL_CAT("03"),

    /**
     * No terminal used - decoupled authorization example would be an airline ticket purchase on a PC.
     */
    NO_TERMINAL("04"),

    /**
     * mPOS (Reader Interface)
     */
    MPOS("05"),

    /**
     * Unrecognized <-- unable to interpret
     */
    UNRECOGNIZED("09");

    /**
     * Null only for UNSET.
     */
    private String code = null;

    ECLTerminalDeviceType(String code) {
        this.code = code;
    }

    /**
     * @param code the ISO8583 field 05 code to map to the ECLTerminalDeviceType
     * @return the ECLTerminalDeviceType corresponding to the given 2-char code
     */
    public static ECLTerminalDeviceType fromCode(String code) {
        // Matching ignores case and returns the first constant in declaration order. Codes are
        // unique, so the order does not change the result.
        if (code != null) {
            for (ECLTerminalDeviceType terminalDeviceType : ECLTerminalDeviceType.values()) {
                // equalsIgnoreCase is false against a null code, so UNSET is never returned. Empty
                // input matches UNKNOWN and "NOMATCH" matches NO_MATCH. For example, "05" gives
                // MPOS and "99" gives NO_MATCH.
                if (code.equalsIgnoreCase(terminalDeviceType.code)) {
                    return terminalDeviceType;
                }
            }
        }
        // Null or unmatched codes give NO_MATCH, never null.
        return NO_MATCH;
    }

    /**
     * @return the ISO8583 field 05 code for this ECLTerminalDeviceType
     */
    public String getCode() {
        return code;
    }

    /**
     * Gets whether or not the terminal device type is a known terminal device type
     *
     * @return boolean - true if not null/UNSET, not NO_MATCH, and not UNKNOWN; else false
     */
    public boolean isKnownValue(){
        return isKnownValue(this);
    }

    /**
     * Gets whether or not the terminal device type is present and a known terminal device type
     * @param terminalDeviceType the terminal device type for which to check
     * @return boolean - true if the device type is present and the specific lookup type is not
     *          NO_MATCH, UNSET, OR UNKNOWN
     */
    public static boolean isKnownValue(ECLTerminalDeviceType terminalDeviceType){

        // check not present or a not-found value
        boolean isKnownVal = terminalDeviceType != null
                && terminalDeviceType != UNSET
                && terminalDeviceType != NO_MATCH
                && terminalDeviceType != UNKNOWN;

        return isKnownVal;
    }

    /**
     * Declared before the static block below so the map exists when it is filled. It is keyed by
     * constant name, not by code.
     */
    private static final Map<String, ECLTerminalDeviceType> constantsByName = new HashMap<>();

    static {
        // populate the lookup map with all ECLTerminalDeviceType enum constants
        for (ECLTerminalDeviceType terminalDeviceType: ECLTerminalDeviceType.values()) {
            constantsByName.put(terminalDeviceType.name().toUpperCase(), terminalDeviceType);
        }
    }

    /**
     * @param name of the ECLTerminalDeviceType
     * @return ECLTerminalDeviceType enum
     *          return NO_MATCH if lookup fails
     *          return the matching constant if found
     */
    public static ECLTerminalDeviceType lookupByName(final String name) {
        // return NO_MATCH if lookup fails, or if name is null
        ECLTerminalDeviceType value = NO_MATCH;

        // return enum if found
        if (name != null && constantsByName.containsKey(name.toUpperCase())) {
            // Name lookup ignores case, so "mpos" gives MPOS. The code "05" gives NO_MATCH here.
            value = constantsByName.get(name.toUpperCase());
        }

        return value;
    }
}
