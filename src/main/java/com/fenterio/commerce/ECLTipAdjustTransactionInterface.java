package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;

/**
 * Changes the tip of an earlier transaction.
 */
public interface ECLTipAdjustTransactionInterface extends ECLTransactionInterface {

    String getOriginalTransactionIdentifier();

    ECLMoney getTipAmount();

    boolean isIssuerVerify();
}
