package com.fenterio.commerce;

/**
 * Thrown when a request cannot be built because the merchant credentials (merchant id, user id, PIN) are missing.
 */
public class MissingCredentialsException extends Exception {
    public MissingCredentialsException() {
        super("missing credentials");
    }
}
