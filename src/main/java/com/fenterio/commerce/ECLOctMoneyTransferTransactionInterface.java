package com.fenterio.commerce;

/**
 * An original credit (OCT) money transfer with its reference number.
 */
public interface ECLOctMoneyTransferTransactionInterface extends ECLTransactionInterface {

    String getOctRefNumber();
}
