/*
 * Immutable holder for the single yes-or-no result of a MAC value check, fixed at construction.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoMacValueVerificationResponse {
    private final boolean matches;

    public IngenicoMacValueVerificationResponse(boolean matches) {
        this.matches = matches;
    }

    public boolean matches() {
        return matches;
    }
}
