/*
 * Answers what kind of tender this is and what card data it holds, checks it against a transaction
 * type, and takes AVS fields one at a time.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAVSField;

/**
 * How a transaction is paid: card or cash.
 */
public interface ECLTenderInterface {

    ECLTenderType getType();

    boolean isCard();

    boolean isCreditCard();

    boolean isDebitCard();

    boolean isTokenizedCard();

    boolean hasMagStripeData();

    boolean hasEmvData();

    boolean isManualCardEntry();

    ECLValidationErrors validate(ECLTransactionType transactionType);

    void setAVSField(ECLAVSField field, String value);

    boolean hasAvsData(ECLAVSField field);
}
