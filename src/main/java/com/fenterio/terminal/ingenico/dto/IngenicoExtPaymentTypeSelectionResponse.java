/*
 * Extends IngenicoExtResponse with the payment type chosen in a selection step; it is set once in
 * the constructor, and a null passed in stays null.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoPaymentType;

public class IngenicoExtPaymentTypeSelectionResponse extends IngenicoExtResponse {
    private IngenicoPaymentType paymentType = null;

    public IngenicoExtPaymentTypeSelectionResponse(IngenicoPaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public IngenicoPaymentType getPaymentType() {
        return this.paymentType;
    }
}
