package com.fenterio.commerce.datatype.debit;

/**
 * Describes a customer's preference for how to route their debit transactions - i.e. through US Common Debit
 * or through some other Global network (such as Visa, Maestro, etc.)
 *
 */

public enum ECLDebitNetworkChoice {

    /** No preferences set. */
    UNSET,

    /** Customer has explicitly indicated no preference for how to route debit transactions. */
    NO_PREFERENCE,

    /** Customer has chosen to route their debit transactions through the US Common Debit network. */
    US_COMMON_DEBIT,

    /** Customer has chosen to route their debit transactions through some other Global network (such as Visa, Maestro, etc.) */
    GLOBAL_NETWORK;

    /**
     * Null and any unrecognised text give UNSET instead of throwing. Matching is case-insensitive,
     * so "Common" or "GLOBAL" are accepted; "unset" reaches the default branch.
     */
    public static ECLDebitNetworkChoice fromString(String value) {
        if (value == null) {
            return UNSET;
        }

        switch (value.toLowerCase()) {
                case "none":
                case "no_preference":
                    return NO_PREFERENCE;

                case "us_common_debit":
                case "common":
                    return US_COMMON_DEBIT;

                case "global_network":
                case "global":
                    return GLOBAL_NETWORK;

                default:
                    return UNSET;
        }
    }
}
