/*
 * Checked exception carrying an IngenicoVariableResponseStatus for callers to inspect through
 * getResponseStatus. No message or cause is passed to Exception, so getMessage() returns null.
 */
package com.fenterio.terminal.ingenico;

/**
 * Wraps the status response.
 */
public class IngenicoVariableResponseException extends Exception {

    private static final long serialVersionUID = 3507266837988493639L;

    private final IngenicoVariableResponseStatus responseStatus;

    public IngenicoVariableResponseException(IngenicoVariableResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public IngenicoVariableResponseStatus getResponseStatus() {
        return responseStatus;
    }
}
