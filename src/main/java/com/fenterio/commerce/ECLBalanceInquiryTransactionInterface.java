package com.fenterio.commerce;

/**
 * Asks for the balance of the card's account.
 */
public interface ECLBalanceInquiryTransactionInterface extends ECLTransactionInterface {
}
