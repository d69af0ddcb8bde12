/*
 * Ties each card brand to a leading PAN digit, checking only the first character.
 */
package com.fenterio.commerce.datatype;

public enum ECLCardBrand {
    VISA('4'),
    MASTERCARD('5'),
    AMEX('3'),
    DISCOVER('6'),
    CUP('6'),
    JCB('3'),
    OTHER('-');

    private final char firstDigit;

    private ECLCardBrand(char firstDigit) {
        this.firstDigit = firstDigit;
    }

    /**
     * Null or empty input gives false; CUP shares '6', so its PANs also pass.
     */
    public static boolean isVisaOrDiscover(String panData) {
        if (null != panData && !panData.isEmpty()) {
            char brand = panData.charAt(0);
            return brand == VISA.firstDigit || brand == DISCOVER.firstDigit;
        }
        return false;
    }
}
