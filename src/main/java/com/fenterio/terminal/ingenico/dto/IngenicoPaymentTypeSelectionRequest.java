/*
 * Collects the payment types that a selection may offer, accumulating them in one EnumSet that
 * starts empty.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoPaymentType;

import java.util.EnumSet;

public class IngenicoPaymentTypeSelectionRequest {
    /**
     * Adding a type that is already present changes nothing, because an EnumSet holds each
     * constant once.
     */
    private final EnumSet<IngenicoPaymentType> allowedPaymentTypes = EnumSet.noneOf(IngenicoPaymentType.class);

    public void addAllowedPaymentType(IngenicoPaymentType ingenicoPaymentType) {
        allowedPaymentTypes.add(ingenicoPaymentType);
    }

    public void addAllowedPaymentType(EnumSet<IngenicoPaymentType> ingenicoPaymentTypes) {
        allowedPaymentTypes.addAll(ingenicoPaymentTypes);
    }

    /**
     * Returns the live set, so changes made by callers alter this request.
     */
    public EnumSet<IngenicoPaymentType> getAllowedPaymentTypes() {
        return allowedPaymentTypes;
    }
}
