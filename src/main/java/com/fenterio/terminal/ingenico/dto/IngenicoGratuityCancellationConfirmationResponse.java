/*
 * Records whether the gratuity was cancelled in a confirmation step; the answer is fixed at
 * construction.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoGratuityCancellationConfirmationResponse {
    private final boolean cancelGratuity;

    public IngenicoGratuityCancellationConfirmationResponse(boolean didCancelGratuity) {
        this.cancelGratuity = didCancelGratuity;
    }

    public boolean didCancelGratuity() {
        return this.cancelGratuity;
    }
}
