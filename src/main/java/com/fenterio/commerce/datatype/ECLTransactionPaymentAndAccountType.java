package com.fenterio.commerce.datatype;

import java.util.HashMap;
import java.util.Map;

public enum ECLTransactionPaymentAndAccountType {

    /**
     * Represents a credit account
     */
    CREDIT,

    /**
     * Represents a debit (checking) account
     */
    DEBIT_CHECKING,

    /**
     * Represents a debit (savings) account
     */
    DEBIT_SAVINGS;

    /**
     * Keys are upper-cased constant names, so lookup ignores case.
     */
    private static final Map<String, ECLTransactionPaymentAndAccountType> typesByName = new HashMap<>();

    static {
        // populate the lookup map with all ECLTransactionPaymentAndAccountType enum constants
        for (ECLTransactionPaymentAndAccountType paymentAccountType: ECLTransactionPaymentAndAccountType.values()) {
            typesByName.put(paymentAccountType.name().toUpperCase(), paymentAccountType);
        }
    }

    /**
     * @param name of the ECLTransactionPaymentAndAccountType
     * @return ECLTransactionPaymentAndAccountType enum
     *          return CREDIT if lookup fails, or if name is null
     *          return the matching constant if found
     */
    public static ECLTransactionPaymentAndAccountType lookupByName(final String name) {
        // return CREDIT if lookup fails, or if name is null
        ECLTransactionPaymentAndAccountType value = CREDIT;

        // return enum if found
        if (name != null && typesByName.containsKey(name.toUpperCase())) {
            // For example, "debit_savings" gives DEBIT_SAVINGS.
            value = typesByName.get(name.toUpperCase());
        }

        // Null or unknown names fall back to CREDIT, so a CREDIT result cannot tell valid input
        // from a failed lookup.
        return value;
    }
}
