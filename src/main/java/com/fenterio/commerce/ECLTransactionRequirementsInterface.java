package com.fenterio.commerce;

/**
 * What a transaction still needs from the merchant before it can be processed: tax, gratuity or
 * discount.
 */
public interface ECLTransactionRequirementsInterface {

    boolean isTaxRequired();

    boolean isGratuityRequired();

    boolean isDiscountRequired();
}
