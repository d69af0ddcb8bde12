/*
 * Declares everything a receipt formatter can read from a receipt. This covers the receipt type
 * and validation, transaction and card identity, each money amount, settlement totals, chip (ICC)
 * and EMV values, signature data, cardholder names, currency and locale, and the merchant's
 * message, address and phone. A ReceiptGenerator is created from one of these together with a
 * FormatProvider, so this interface supplies the content and FormatProvider supplies the output
 * bytes.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * What a receipt formatter reads from a receipt: the transaction, card, amounts, EMV data and
 * the merchant details printed on it.
 */
public interface ReceiptInfoProvider {

    /**
     * The receipt type is read alongside validate, whose result is an ECLCommerceError.
     */
    ECLReceiptType getType();
    ECLMoney getAmountAuthorized();
    ECLMoney getAmountTendered();
    ECLCommerceError validate();
    /**
     * A refund receipt carries the identifier of the refund as well as the transaction identifier.
     */
    String getRefundTransactionIdentifier();
    String getTransactionIdentifier();
    ECLItemizableInterface getItemizedList();
    Date getTransactionDate();
    ECLTransactionAuthorizationResult getTransactionAuthorizationResult();
    ECLTransactionType getTransactionType();
    String getMaskedPAN();
    ECLCardTenderScheme getCardScheme();
    String getAuthCode();
    ECLMoney getSubtotal();
    ECLMoney getTotal();
    ECLMoney getTotalTendered();
    ECLMoney getDiscount();
    ECLMoney getGratuity();
    /**
     * Taxes come both as a collection of ECLTax and as a single total, getTaxAmount.
     */
    Collection<ECLTax> getTaxes();
    ECLMoney getTaxAmount();
    ECLMoney getSurchargeAmount();
    ECLMoney getBalanceDue();
    ECLMoney getAccountBalance();
    /**
     * Settlement counts are returned as Strings, and the matching amounts as ECLMoney.
     */
    boolean isScheduledForSettlement();
    String getSettleTransactionCount();
    ECLMoney getSettleTransactionAmount();
    String getSettleGiftCardCount();
    ECLMoney getSettleGiftCardAmount();
    boolean isForced();
    boolean isTaxInclusive();
    ECLMoney getNet();
    boolean isCardTransaction();
    boolean isTransactionOffline();
    ECLTenderType getTenderType();
    ECLCardType getCardType();
    ECLCardEntryType getCardEntryType();
    /**
     * The ICC getters give chip values such as the application id, verification results and the
     * cardholder verification method.
     */
    String getIccCardType();
    String getIccAppName();
    ECLTransactionMode getIccMode();
    String getIccApplicationId();
    String getIccTerminalVerificationResult();
    String getIccTransactionStatusInfo();
    ECLCardholderVerificationMethod getIccCardholderVerificationMethodResult();
    ECLSignatureData getDigitalSignature();
    ECLAccountInformation getAccountInformation();
    ECLSignatureOption getSignatureOption();
    ECLSignatureRequestReason getSignatureActionOnCardReader();
    boolean isSignatureEnabled();
    String getIssuerApplicationData();
    String getApplicationCryptogram();
    String getApplicationTransactionCounter();
    String getOctRefNumber();
    ECLMoney getServiceFeeAmount();
    String getCardHoldersFirstName();
    String getCardHoldersLastName();
    String getAuthorizationMode();
    String getAuthorizationResponseCode();
    ECLCurrencyCode getCurrencyCode();
    /**
     * Further per-category amounts, each returned as its own ECLMoney.
     */
    ECLMoney getOverTheCounterAmount();
    ECLMoney getPrescriptionAmount();
    ECLMoney getClinicAmount();
    ECLMoney getDentalAmount();
    ECLMoney getVisionAmount();
    ECLMoney getTransitAmount();
    /**
     * The locale is read together with the custom message and the merchant's address, city, state
     * and phone printed on the receipt.
     */
    Locale getLocale();
    String getCustomMessage();
    String getAddress();
    String getCityAndStateInfo();
    String getContactPhone();
}
