package com.fenterio.commerce.datatype;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the numeric string values of the E4 CAT Level Indicator.
 * <br><br>
 * If an Enum value that has a "good logical mapping" is not available
 * then the NO_MATCH value will be returned at attempts to "map" that to an enum value.
 */
public enum ECLCatLevelIndicatorE4 implements Serializable {
    UNSET(null),
    NO_MATCH("NOMATCH"),
    UNKNOWN(""),
    /**
     * Same names as ECLCatLevelIndicator but different codes. "07" is REMOTE here but TRANSPONDER
     * there, so a raw code passed across changes meaning.
     */
    TRANSACTION_NOT_APPLICABLE("00"),
    LIMITED_AMOUNT_TERMINAL("01"),
    AUTOMATED_DISPENSING_MACHINE("02"),
    SELF_SERVICE_TERMINAL("03"),
    IN_FLIGHT_TERMINAL("04"),
    /**
     * INTERNET and REMOTE have no counterpart in ECLCatLevelIndicator, so ECLCatLevelIndicatorUtil
     * never produces them.
     */
    INTERNET("05"),
    TRANSPONDER("06"),
    REMOTE("07");

    // Private Properties

    /*
     * Internal static mapping of each of the enum names to their enum value instance.
     * This is to help in the translation of the enum instances to and from other forms
     * (like a String or some numeric value) of representation.
     */
    private final static Map<String, ECLCatLevelIndicatorE4> indicatorsByName = new HashMap<String, ECLCatLevelIndicatorE4>();
    static {
        // Keys are upper-cased constant names, not codes; codes are matched by fromCode.
        ECLCatLevelIndicatorE4[] catLevelIndicatorValues = ECLCatLevelIndicatorE4.values();
        for ( ECLCatLevelIndicatorE4  catLevelIndicator : catLevelIndicatorValues ) {
            indicatorsByName.put(catLevelIndicator.name().toUpperCase(), catLevelIndicator);
        }
    }

    private String code = null;

    // Private Constructor(s)

    private ECLCatLevelIndicatorE4(String code) {
        this.code = code;
    }

    public static ECLCatLevelIndicatorE4 fromCode(String givenCode) {
        // Linear, case-insensitive scan of the codes. Null or an unmatched code gives NO_MATCH;
        // UNSET's null code is never matched.
        if ( null != givenCode ) {
            for ( ECLCatLevelIndicatorE4 catLevelIndicator : ECLCatLevelIndicatorE4.values()) {
                if ( givenCode.equalsIgnoreCase(catLevelIndicator.code)) {
                    return catLevelIndicator;
                }
            }
        }

        return NO_MATCH;
    }

    // Public Methods

    /**
     * Accessor method for the "code delegate".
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
        return ECLCatLevelIndicatorE4.isKnownValue(this);
    }

    /**
     * Convenience method to determine if the given ECLCatLevelIndicatorE4
     * value is a "known value".
     *
     * @param theCatLevelIndicatorE4 - the ECLCatLevelIndicatorE4 value to check
     *
     * @return true if the given value has a known/valid value, false otherwise.
     */
    public static boolean isKnownValue(final ECLCatLevelIndicatorE4 theCatLevelIndicatorE4) {
        // Known means anything except null, UNSET, NO_MATCH and UNKNOWN.
        return (null != theCatLevelIndicatorE4)
                && (theCatLevelIndicatorE4 != UNSET)
                && (theCatLevelIndicatorE4 != NO_MATCH)
                && (theCatLevelIndicatorE4 != UNKNOWN);
    }

    /**
     * Convenience methods that takes a String that is formatted as displayed
     * by the Enum constant name and returns the associated enum instance.
     * <p>
     * If a match is not found, the enum constant NO_MATCH is returned.
     */
    public static ECLCatLevelIndicatorE4 lookupByName(String catLevelIndicatorE4Name) {
        // Matches the constant name, not the code. Example: "internet" gives INTERNET, while "05"
        // gives NO_MATCH.
        ECLCatLevelIndicatorE4 deviceType = NO_MATCH;
        if ( (null != catLevelIndicatorE4Name)
            && indicatorsByName.containsKey(catLevelIndicatorE4Name.toUpperCase()) ) {
            deviceType = indicatorsByName.get(catLevelIndicatorE4Name.toUpperCase());
        }
        return deviceType;
    }
}
