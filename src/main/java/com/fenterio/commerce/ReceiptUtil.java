package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLMoney;

public class ReceiptUtil {
    /**
     * determines if a transaction supports signature receipts
     *
     * @param amount          - the {@link ECLMoney} object representing the transaction amount
     * @param applicationInfo - the application identifier (AID) of the card
     * @param entryType       - the entry type for the transaction
     * @return - true if signature is supported, false otherwise
     */
    public static boolean transactionSupportsSignature(ECLMoney amount, String applicationInfo, ECLCardEntryType entryType) {
        // Defaults to true, so a null amount or an unrecognised application always allows
        // signature.
        boolean supportsSignature = true;
        if (amount != null) {
            ECLEmvApplicationProviderRid rid = ECLEmvApplicationProviderRid.determineApplicationProviderByAid(applicationInfo);
            // Only a CAD amount on an AMEX application read by EMV_PROXIMITY turns signature off.
            // Any other currency, provider or entry type keeps it on.
            if (amount.getCurrencyCode() == ECLCurrencyCode.CAD) {
                if (rid == ECLEmvApplicationProviderRid.AMEX && entryType == ECLCardEntryType.EMV_PROXIMITY) {
                    supportsSignature = false;
                }
            }
        }
        return supportsSignature;
    }
}
