package com.fenterio.commerce.common;

/**
 * Turns an error into a text for the user. Set once for all errors with ECCError.setTranslator.
 */
public interface ECCErrorTranslator {
    /**
     * @param error the error to describe
     * @return the localized description, or null when there is none
     */
    String translateError(ECCError error);
}
