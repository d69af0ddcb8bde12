/*
 * Builds a magnetic stripe card transaction request from the tender's stripe data. It adds a Y/N
 * chip fallback flag and a card type of debit or credit.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTax;

import java.util.Collection;

class MagStripeCardRequest extends ConvergeMagStripeCardTransactionRequest {
    private static final String NO = "N";
    private static final String YES = "Y";
    /**
     * Holds "credit" or "debit" after construction. The public setters can change it later.
     */
    protected String ssl_card_type;
    /**
     * Holds YES or NO, as set by setFallback.
     */
    protected String ssl_icc_fallback;

    public MagStripeCardRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, TransactionType transactionType, ECLMoney subTotal, ECLMoney discount, Collection<ECLTax> taxes, ECLMoney gratuity, ECLExtraChargeInfo extraChargeInfo, boolean isTaxInclusive, CardTender tender, ECLLanguageInformation transactionLanguage, ECLCardReaderAttributes cardReaderAttributes) {
        super(terminalConfiguration, credentials, transactionType, subTotal, discount, taxes, gratuity, extraChargeInfo, isTaxInclusive, tender, transactionLanguage, cardReaderAttributes);
        // The tender must supply stripe card data, since both the fallback flag and the card type
        // are read from it.
        ECLMagStripeCardData cardData = tender.getMagStripeCardData();
        setFallback(cardData.getFallback());
        // Only ECLCardType.DEBIT gives debit. Every other type, including null, is sent as credit.
        if (isDebitCard(cardData.getCardType())) {
            setTypeToDebitCard();
        } else {
            setTypeToCreditCard();
        }
    }

    public void setTypeToCreditCard() {
        this.ssl_card_type = "credit";
    }

    public void setTypeToDebitCard() {
        this.ssl_card_type = "debit";
    }

    void setFallback(boolean isFallback) {
        this.ssl_icc_fallback = isFallback ? YES : NO;
    }

    /**
     * True only when the stored flag is exactly "Y". A null flag reads as false.
     */
    boolean isFallback() {
        return YES.equals(this.ssl_icc_fallback);
    }

    private boolean isDebitCard(ECLCardType cardType) {
        return cardType == ECLCardType.DEBIT;
    }
}
