/*
 * Converts a CAT level indicator to the E4 constant of the same meaning, not the same code. For
 * example, LIMITED_AMOUNT_TERMINAL with code "03" becomes the E4 constant with code "01", and
 * TRANSPONDER with "07" becomes "06".
 */
package com.fenterio.commerce.datatype;

public class ECLCatLevelIndicatorUtil {

    public static ECLCatLevelIndicatorE4 convertCatLevelIndicatorToE4(ECLCatLevelIndicator catLevelIndicator) {

        // Stays UNKNOWN for null, UNSET and UNKNOWN, none of which has a case below.
        ECLCatLevelIndicatorE4 result = ECLCatLevelIndicatorE4.UNKNOWN;
        // Switching on a null enum throws NullPointerException, so the guard is needed.
        if ( null != catLevelIndicator ) {
            switch (catLevelIndicator) {
                case NO_MATCH:
                    result = ECLCatLevelIndicatorE4.NO_MATCH;
                    break;
                case TRANSACTION_NOT_APPLICABLE:
                    result = ECLCatLevelIndicatorE4.TRANSACTION_NOT_APPLICABLE;
                    break;
                case LIMITED_AMOUNT_TERMINAL:
                    result = ECLCatLevelIndicatorE4.LIMITED_AMOUNT_TERMINAL;
                    break;
                case AUTOMATED_DISPENSING_MACHINE:
                    result = ECLCatLevelIndicatorE4.AUTOMATED_DISPENSING_MACHINE;
                    break;
                case SELF_SERVICE_TERMINAL:
                    result = ECLCatLevelIndicatorE4.SELF_SERVICE_TERMINAL;
                    break;
                case IN_FLIGHT_TERMINAL:
                    result = ECLCatLevelIndicatorE4.IN_FLIGHT_TERMINAL;
                    break;
                case TRANSPONDER:
                    result = ECLCatLevelIndicatorE4.TRANSPONDER;
                    break;
                // E4 has no MPOS constant, so MPOS maps to NO_MATCH.
                case MPOS:
                    result = ECLCatLevelIndicatorE4.NO_MATCH;
                    break;
            }
        }

        return result;
    }
}
