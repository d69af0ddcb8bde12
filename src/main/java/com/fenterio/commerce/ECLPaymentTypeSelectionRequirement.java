package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.EnumSet;

/**
 * The payment types the cardholder may choose from when the tender needs a payment type
 * selection.
 */
public class ECLPaymentTypeSelectionRequirement {
    private final EnumSet<ECLPaymentType> paymentTypes;

    public ECLPaymentTypeSelectionRequirement(EnumSet<ECLPaymentType> paymentTypes) {
        this.paymentTypes = (paymentTypes != null) ? EnumSet.copyOf(paymentTypes) : null;
    }
}
