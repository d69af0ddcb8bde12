package com.fenterio.commerce.datatype;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of the known account types.
 */

public enum ECLAccountType {
    /**
     * Only CHECKING and SAVINGS count as known; the first three mark missing or unrecognised
     * input.
     */
    UNSET,
    UNKNOWN,
    NO_MATCH,
    CHECKING,
    SAVINGS;

    private static final Map<String, ECLAccountType> accountTypesByName = new HashMap<String, ECLAccountType>();

    static {
        // Keys are the upper-cased constant names, which makes lookupByName case-insensitive.
        ECLAccountType[] accountTypeValues = ECLAccountType.values();
        for (ECLAccountType accountType : accountTypeValues) {
            accountTypesByName.put(accountType.name().toUpperCase(), accountType);
        }
    }

    /**
     * Convenience method to determine if the enumerated instance is a "Known/Valid" value.
     *
     * @return true if the contents are known/valid, false otherwise.
     */
    public boolean isKnownValue() {
        return isKnownValue(this);
    }

    /**
     * Convenience method to determine if the given ECLAccountType value is a "known/valid" value.
     *
     * @param theAccountType
     *            - the ECLAccountType value to check
     *
     * @return true if the given value has a known/valid value, false otherwise.
     */
    public static boolean isKnownValue(final ECLAccountType theAccountType) {
        // null is treated as not known, so callers need no separate null check.
        return null != theAccountType && theAccountType != UNSET && theAccountType != NO_MATCH && theAccountType != UNKNOWN;
    }

    /**
     * Convenience methods that takes a String that is formatted as displayed by the Enum constant name and returns the associated enum instance.
     * <p>
     * If a match is not found, the enum constant NO_MATCH is returned.
     */
    public static ECLAccountType lookupByName(String accountTypeName) {
        // Never returns null: a null or unrecognised name gives NO_MATCH. Example: "savings" gives
        // SAVINGS, "credit" gives NO_MATCH.
        ECLAccountType retAccountType = NO_MATCH;
        if (null != accountTypeName && accountTypesByName.containsKey(accountTypeName.toUpperCase())) {
            retAccountType = accountTypesByName.get(accountTypeName.toUpperCase());
        }
        return retAccountType;
    }
}
