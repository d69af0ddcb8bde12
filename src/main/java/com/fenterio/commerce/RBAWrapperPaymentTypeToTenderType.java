package com.fenterio.commerce;

import com.fenterio.terminal.ingenico.IngenicoPaymentType;

/**
 * Maps an allowed commerce card type to the RBA wrapper's payment type. Card types the wrapper has
 * no payment type for (UNKNOWN, null) give null.
 */
class RBAWrapperPaymentTypeToTenderType {

    private RBAWrapperPaymentTypeToTenderType() {
    }

    static IngenicoPaymentType convert(ECLCardType cardType) {
        if (cardType == null) {
            return null;
        }
        switch (cardType) {
            case CREDIT:
                return IngenicoPaymentType.CREDIT;
            case DEBIT:
                return IngenicoPaymentType.DEBIT;
            default:
                return null;
        }
    }
}
