package com.fenterio.commerce;

import com.fenterio.terminal.roam.RuaPaymentType;

/**
 * Maps an allowed commerce card type to the RUA wrapper's payment type. Card types the wrapper has
 * no payment type for (UNKNOWN, null) give null.
 */
class RuaWrapperPaymentTypeToTenderType {

    private RuaWrapperPaymentTypeToTenderType() {
    }

    static RuaPaymentType convert(ECLCardType cardType) {
        if (cardType == null) {
            return null;
        }
        switch (cardType) {
            case CREDIT:
                return RuaPaymentType.CREDIT;
            case DEBIT:
                return RuaPaymentType.DEBIT;
            default:
                return null;
        }
    }
}
