package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;

/**
 * Completes or deletes the pre-authorization with the given identifier.
 */
public interface ECLPreAuthTransactionInterface extends ECLTransactionInterface {

    ECLMoney getAmount();

    void setAmount(ECLMoney amount);

    String getTransactionIdentifier();

    void setTransactionIdentifier(String id);
}
