/*
 * A transaction fixed to the BALANCE_INQUIRY type that answers false to each of the tax, gratuity
 * and discount requirement checks.
 */
package com.fenterio.commerce;

class BalanceInquiryTransaction extends Transaction
        implements ECLBalanceInquiryTransactionInterface {

    BalanceInquiryTransaction() {
        super(ECLTransactionType.BALANCE_INQUIRY);
    }

    @Override
    public boolean isTaxRequired() {
        return false;
    }

    @Override
    public boolean isGratuityRequired() {
        return false;
    }

    @Override
    public boolean isDiscountRequired() {
        return false;
    }
}
