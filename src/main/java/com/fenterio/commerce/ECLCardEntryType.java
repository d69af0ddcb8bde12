package com.fenterio.commerce;

/**
 * How the card data entered the system. UNSET means not decided yet, UNKNOWN that the source could
 * not be told.
 */
public enum ECLCardEntryType {
    SWIPE,
    EMV_CONTACT,
    EMV_PROXIMITY,
    MSD_PROXIMITY,
    MANUALLY_ENTERED,
    TOKEN,
    MOBILE,
    UNKNOWN,
    UNSET
}
