package com.fenterio.commerce;

/**
 * A refund of a given amount that refers to no earlier transaction.
 */
public interface ECLStandaloneRefundTransactionInterface extends ECLTransactionInterface {

    String getNote();

    void setNote(String note);
}
