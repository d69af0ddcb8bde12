/*
 * Maps each card entry mode to a one-letter code. toString prints the code, and fromCode matches a
 * code back to its constant without regard to case.
 */
package com.fenterio.commerce;

enum CardEntryMode {
    SWIPED("S"),
    CHIP("C"),
    CONTACTLESS("P"),
    KEYED("K");
    
    private final String code;

    CardEntryMode(String text) {
        this.code = text;
    }

    @Override // java.lang.Enum
    public String toString() {
        return this.code;
    }

    /**
     * Scans all constants and compares codes ignoring case, so "c" yields CHIP. A null or
     * unmatched text falls through to the exception.
     */
    public static CardEntryMode fromCode(String text) throws IllegalArgumentException {
        if (text != null) {
            CardEntryMode[] cardEntryModes = values();
            for (CardEntryMode mode : cardEntryModes) {
                if (text.equalsIgnoreCase(mode.code)) {
                    return mode;
                }
            }
        }
        throw new IllegalArgumentException("No ConvergeCardEntry constant with text " + text + " found");
    }
}
