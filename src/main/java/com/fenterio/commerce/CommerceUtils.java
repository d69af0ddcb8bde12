/*
 * Stateless static helpers that reshape expiry-date strings, total a transaction amount and turn
 * enum values into fixed request name strings. They share no state, so they may be called in any
 * order.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTax;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

class CommerceUtils {

    /**
     * Swaps the two-character halves, so "2512" becomes "1225"; null or a string of any other
     * length returns null.
     */
    public static String swapYearMonth(String yymm) {
        String rv = null;
        if (yymm != null && 4 == yymm.length()) {
            rv = yymm.substring(2, 4) + yymm.substring(0, 2);
        }
        return rv;
    }

    public static String formatExpiryDate(Date date) {
        if (date == null) {
            return null;
        }

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // pattern writes the two-digit month and then the last two digits of the year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMyy");
        return sdf.format(date);
    }

    public static ECLMoney computeFinalAmount(TransactionType transactionType,
                                              ECLMoney subTotal,
                                              ECLMoney discount,
                                              Collection<ECLTax> taxes,
                                              ECLMoney gratuity,
                                              boolean isTaxInclusive) {
        // The discount is taken off first; taxes are then added one by one only when prices
        // exclude tax, and a null tax collection adds nothing.
        ECLMoney finalAmount = ECLMoneyUtil.subtract(subTotal, discount);

        if (!isTaxInclusive && taxes != null) {
            for (ECLTax tax : taxes) {
                finalAmount = ECLMoneyUtil.add(finalAmount, tax.getMoney());
            }
        }

        // Gratuity is added only for these three types; for any other type the gratuity argument
        // has no effect on the result.
        if (transactionType == TransactionType.SALE_EMVCARD
                ||  transactionType == TransactionType.SALE_EMV_SWIPE
                ||  transactionType == TransactionType.BIN_LOOKUP) {
            finalAmount = ECLMoneyUtil.add(finalAmount, gratuity);
        }

        return finalAmount;
    }

    public static String getTrackDataFormatName(ECLTrackDataFormat trackDataFormat) {
        // Formats without a case return null; a null argument throws NullPointerException at the
        // switch.
        switch (trackDataFormat) {
            case ROAM_EMV:
                return "ROAM_GENERIC_TDES_EMV";
            case ROAM_MSD:
                return "ROAM_GENERIC_TDES_MSR";
            case ROAM_MSD_CONTACTLESS:
                return "ROAM_GENERIC_TDES_MSR_CONTACTLESS";
            default:
                return null;
        }
    }

    public static String getSignatureOptionName(ECLSignatureOption signatureOption) {
        // The constant name is lower-cased with the default locale; null gives null.
        return signatureOption != null? signatureOption.name().toLowerCase(): null;
    }
}
