/*
 * Maps each tender type to a text code equal to its own name. toString prints the code, and
 * fromCode matches it back to its constant without regard to case.
 */
package com.fenterio.commerce;

enum TenderType {
    CREDITCARD("CREDITCARD"),
    GIFTCARD("GIFTCARD"),
    CASH("CASH"),
    DEBITCARD("DEBITCARD"),
    ELECTRONICCHECK("ELECTRONICCHECK");
    
    private final String code;

    TenderType(String text) {
        this.code = text;
    }

    @Override // java.lang.Enum
    public String toString() {
        return this.code;
    }

    /**
     * Matches ignoring case, so "cash" yields CASH. A null or unknown text throws
     * IllegalArgumentException.
     */
    public static TenderType fromCode(String text) throws IllegalArgumentException {
        if (text != null) {
            TenderType[] cardTypes = values();
            for (TenderType type : cardTypes) {
                if (text.equalsIgnoreCase(type.code)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("No ConvergeCardType constant with text " + text + " found");
    }
}
