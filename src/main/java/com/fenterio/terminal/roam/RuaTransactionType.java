/*
 * Transaction kinds, each mapped to its EMV tag 9C code: SALE gives "00" and REFUND gives "20".
 */
package com.fenterio.terminal.roam;

public enum RuaTransactionType {
    SALE("00"),
    REFUND("20");

    private final String emvTransactionType;

    RuaTransactionType(String emvTransactionType) {
        this.emvTransactionType = emvTransactionType;
    }

    /** The EMV transaction type (tag 9C). */
    public String getEmvTransactionType() {
        return emvTransactionType;
    }
}
