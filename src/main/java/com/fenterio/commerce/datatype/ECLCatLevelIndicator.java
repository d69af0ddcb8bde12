package com.fenterio.commerce.datatype;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Semantic values for the CAT Level Indicator codes.
 * <p>
 * If an Enum value that has a "good logical mapping" is not available then the NO_MATCH value will be returned at
 * attempts to "map" that to an enum value.
 */
public enum ECLCatLevelIndicator implements Serializable {
    /**
     * UNSET has a null code, so fromCode never returns it. NO_MATCH has a real code, so
     * fromCode("nomatch") returns NO_MATCH, the same value as a failed lookup.
     */
    UNSET(null),
    NO_MATCH("NOMATCH"),
    UNKNOWN(""),
    /**
     * These codes differ from ECLCatLevelIndicatorE4 for the same names.
     * AUTOMATED_DISPENSING_MACHINE is "01" here but "02" there, so convert by constant, never by
     * copying the code.
     */
    TRANSACTION_NOT_APPLICABLE("00"),
    AUTOMATED_DISPENSING_MACHINE("01"),
    SELF_SERVICE_TERMINAL("02"),
    LIMITED_AMOUNT_TERMINAL("03"),
    IN_FLIGHT_TERMINAL("04"),
    TRANSPONDER("07"),
    MPOS("09");

    /*
     * Internal static mapping of each of the enum names to their enum value instance. This is to help in the translation of the enum instances to and from
     * other forms (like a String or some numeric value) of representation.
     */
    private final static Map<String, ECLCatLevelIndicator> indicatorsByName = new HashMap<String, ECLCatLevelIndicator>();

    static {
        // Keys are upper-cased constant names, not codes; codes are matched by fromCode.
        ECLCatLevelIndicator[] catLevelIndicators = ECLCatLevelIndicator.values();
        for (ECLCatLevelIndicator catLevelIndicator : catLevelIndicators) {
            indicatorsByName.put(catLevelIndicator.name().toUpperCase(), catLevelIndicator);
        }
    }

    private String code = null;

    private ECLCatLevelIndicator(String code) {
        this.code = code;
    }

    /**
     * Maps a code to the semantic value represented by the Enum.
     *
     * @param givenCode
     *            the "code" part of the enum constant.
     * @return either the enum constant whose code matches the given String or {@link #NO_MATCH} if none match.
     */
    public static ECLCatLevelIndicator fromCode(String givenCode) {
        // Linear, case-insensitive scan of the codes. A null input, or a code no constant has,
        // gives NO_MATCH rather than null.
        if (null != givenCode) {
            for (ECLCatLevelIndicator catLevelIndicator : ECLCatLevelIndicator.values()) {
                if (givenCode.equalsIgnoreCase(catLevelIndicator.code)) {
                    return catLevelIndicator;
                }
            }
        }

        return NO_MATCH;
    }

    /**
     * Accessor method for the code of the CAT Level.
     *
     * @return "this" enum constant's code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Convenience method to determine if the enumerated instance is a "known value".
     *
     * @return true if the contents are known, false otherwise.
     */
    public boolean isKnownValue() {
        return isKnownValue(this);
    }

    /**
     * Convenience method to determine if the given ECLCatLevelIndicator value is a "known value".
     *
     * @param theCatLevelIndicator
     *            - the ECLCatLevelIndicator value to check
     *
     * @return true if the given value has a known/valid value, false otherwise.
     */
    public static boolean isKnownValue(final ECLCatLevelIndicator theCatLevelIndicator) {
        // Known means anything except null, UNSET, NO_MATCH and UNKNOWN.
        return null != theCatLevelIndicator && theCatLevelIndicator != UNSET && theCatLevelIndicator != NO_MATCH && theCatLevelIndicator != UNKNOWN;
    }

    /**
     * Convenience methods that takes a String that is formatted as displayed by the Enum constant name and returns the associated enum instance.
     * <p>
     * If a match is not found, the enum constant NO_MATCH is returned.
     */
    public static ECLCatLevelIndicator lookupByName(String catLevelIndicatorName) {
        // Matches the constant name, not the code. Example: "mpos" gives MPOS, while "09" gives
        // NO_MATCH and needs fromCode.
        ECLCatLevelIndicator retCatLevelIndicator = NO_MATCH;
        if (null != catLevelIndicatorName && indicatorsByName.containsKey(catLevelIndicatorName.toUpperCase())) {
            retCatLevelIndicator = indicatorsByName.get(catLevelIndicatorName.toUpperCase());
        }
        return retCatLevelIndicator;
    }
}
