/*
 * Records whether the gratuity amount was accepted in a verification step; the answer is fixed at
 * construction.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoGratuityValueVerificationResponse {
    private final boolean didAcceptAmount;

    public IngenicoGratuityValueVerificationResponse(boolean didAcceptAmount) {
        this.didAcceptAmount = didAcceptAmount;
    }

    public boolean didAcceptAmount() {
        return this.didAcceptAmount;
    }
}
