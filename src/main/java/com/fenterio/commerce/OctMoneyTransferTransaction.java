/*
 * An amount transaction for an OCT money transfer that also carries a reference number, which is
 * checked once in the constructor.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;

class OctMoneyTransferTransaction extends AmountTransaction implements ECLOctMoneyTransferTransactionInterface {

    /**
     * The OCT reference number, at most 16 characters long.
     */
    private String octRefNumber;

    OctMoneyTransferTransaction(ECLMoney amount, String refNumber) throws ECLCommerceException {
        super( ECLTransactionType.MONEY_TRANSFER_OCT, amount );
        // A null or empty reference throws ECLTransactionOctRefNumberNotSet, a 17-character
        // reference throws ECLTransactionOctRefNumberTooLong, and 1 to 16 characters are stored;
        // the superclass has already stored the amount when this check runs.
        if ((refNumber != null) && (refNumber.isEmpty()==false)) {
            if (refNumber.length() <= 16) {
                this.octRefNumber = refNumber;
            } else {
                throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionOctRefNumberTooLong);
            }
        } else {
            throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionOctRefNumberNotSet);
        }
    }

    @Override
    public String getOctRefNumber() {
        return this.octRefNumber;
    }
}
