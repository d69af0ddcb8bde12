package com.fenterio.commerce;

/**
 * An original credit (OCT) funding transaction.
 */
public interface ECLOctFundingTransactionInterface extends ECLTransactionInterface {
}
