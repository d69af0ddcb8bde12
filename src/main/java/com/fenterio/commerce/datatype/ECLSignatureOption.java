package com.fenterio.commerce.datatype;

/**
 * When a signature is collected: never, for every card, only for swiped cards, or at the
 * cardholder's choice.
 */
public enum ECLSignatureOption {
    DISABLED,
    ENABLED_ALL,
    ENABLED_MSR_ONLY,
    OPTIONAL;

    /**
     * Case-insensitive, so the lower-case names the host sends ("enabled_all") are read too.
     *
     * @param signatureOptionAsString the option name
     * @return the option, or null for null, empty or unknown text
     */
    public static ECLSignatureOption getSignatureOptionFromString(String signatureOptionAsString) {
        if (signatureOptionAsString == null || signatureOptionAsString.isEmpty()) {
            return null;
        }
        for (ECLSignatureOption option : values()) {
            if (option.name().equalsIgnoreCase(signatureOptionAsString)) {
                return option;
            }
        }
        return null;
    }
}
