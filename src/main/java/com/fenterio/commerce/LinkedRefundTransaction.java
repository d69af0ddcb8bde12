package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;

/**
 * Refund tied to an earlier transaction. The identifier, masked PAN and AID of that transaction
 * are stored exactly as given, without validation.
 */
class LinkedRefundTransaction
        extends AmountBearingTransaction
        implements ECLLinkedRefundTransactionInterface {
    /**
     * This is the transaction identifier of the original transaction
     */
    private String originalTransactionIdentifier;

    /**
     * This is the mask primary account number of the transaction
     */
    private String originalTransactionMaskPan;

    /**
     * This is the aid of the original transaction
     */
    private String originalTransactionAid;

    /**
     * This is a LinkedRefundTransaction
     *
     * @param amount LinkedRefund amount
     */
    LinkedRefundTransaction(ECLMoney amount) {
        // The type is always LINKED_REFUND, whatever the caller intends.
        super(ECLTransactionType.LINKED_REFUND, amount);
    }

    public String getOriginalTransactionAid(){
        return this.originalTransactionAid;
    }

    @Override
    public String getOriginalTransactionMaskPan() {
        return this.originalTransactionMaskPan;
    }

    @Override
    public void setOriginalTransactionMaskPan(String maskPan){
        this.originalTransactionMaskPan = maskPan;
    }

    @Override
    public String getOriginalTransactionIdentifier() {
        return this.originalTransactionIdentifier;
    }

    public void setOriginalTransactionAid(String aid){
        this.originalTransactionAid = aid;
    }

    @Override
    public void setOriginalTransactionIdentifier(String id) {
        this.originalTransactionIdentifier = id;
    }

    /**
     * Linked refunds never require tax, gratuity or discount; these return false unconditionally.
     */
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
