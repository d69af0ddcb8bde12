package com.fenterio.terminal.ingenico;

/**
 * Thrown when the native RBA layer cannot be initialized (wrong SDK version or a failed
 * initialize call).
 */
public class IngenicoRbaInitializationException extends Exception {
    public IngenicoRbaInitializationException() {
        super();
    }
}
