package com.fenterio.commerce;

/**
 * Thrown when a request cannot be built because the terminal configuration, or its country or currency code, is missing.
 */
public class MissingConfigurationException extends Exception {
    public MissingConfigurationException() {
        super("missing terminal configuration");
    }
}
