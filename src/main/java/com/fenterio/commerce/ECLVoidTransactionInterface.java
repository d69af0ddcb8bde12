package com.fenterio.commerce;

/**
 * Voids the transaction with the given identifier.
 */
public interface ECLVoidTransactionInterface extends ECLTransactionInterface {

    String getTransactionIdentifier();

    void setTransactionIdentifier(String value);
}
