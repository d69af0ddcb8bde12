package com.fenterio.commerce;

/**
 * Settles the open batch.
 */
public interface ECLSettleTransactionInterface extends ECLTransactionInterface {
}
