/*
 * Pairs a CommerceException message with an ECLCommerceError.Codes value so handlers can branch on
 * the code; the one-argument constructor supplies the fixed message "ECLCommerceException".
 */
package com.fenterio.commerce;

/**
 * Exception carrying an ECLCommerceError code.
 */
public class ECLCommerceException extends CommerceException
{
    private ECLCommerceError.Codes code;

    public ECLCommerceException(ECLCommerceError.Codes aCode, String i18nMessage) {
        super(i18nMessage);
        code = aCode;
    }

    public ECLCommerceException(ECLCommerceError.Codes aCode) {
        this(aCode, "ECLCommerceException");
    }

    public ECLCommerceError.Codes getCode() {
        return code;
    }
}
