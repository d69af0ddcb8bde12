package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAccountType;

import java.util.EnumSet;

/**
 * The account types the cardholder may choose from when the tender needs an account type
 * selection.
 */
public class ECLAccountTypeSelectionRequirement {
    private final EnumSet<ECLAccountType> accountTypes;

    public ECLAccountTypeSelectionRequirement(EnumSet<ECLAccountType> accountTypes) {
        this.accountTypes = (accountTypes != null) ? EnumSet.copyOf(accountTypes) : null;
    }

    public EnumSet<ECLAccountType> getAccountTypes() {
        return accountTypes;
    }
}
