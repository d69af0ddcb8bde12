/*
 * Immutable one-flag result of an amount check, read through didAcceptAmount.
 */
package com.fenterio.terminal.roam.dto;

public class RuaAmountVerificationResponse {

    private final boolean accepted;

    public RuaAmountVerificationResponse(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean didAcceptAmount() {
        return accepted;
    }
}
