package com.fenterio.commerce;

/**
 * A refund that refers to an earlier transaction by its identifier.
 */
public interface ECLLinkedRefundTransactionInterface extends ECLTransactionInterface {

    String getOriginalTransactionIdentifier();

    void setOriginalTransactionIdentifier(String id);

    String getOriginalTransactionMaskPan();

    void setOriginalTransactionMaskPan(String maskPan);
}
