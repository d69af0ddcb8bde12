package com.fenterio.commerce;

/**
 * A receipt for a current or historical transaction.
 */
public interface ECLReceiptInterface {

    ECLReceiptType getType();

    /**
     * @return null when the receipt can be produced, else the reason it cannot
     */
    ECLCommerceError validate();

    void setCustomMessage(String customMessage);
}
