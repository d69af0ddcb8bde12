package com.fenterio.commerce;

/**
 * Thrown when a request cannot be built because the vendor id, application name or application version is missing.
 */
public class MissingVendorException extends Exception {
    public MissingVendorException() {
        super("missing vendor information");
    }
}
