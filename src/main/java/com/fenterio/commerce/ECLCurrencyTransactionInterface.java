/*
 * Describes the money side of a sale or pre-authorization: a subtotal with discount, taxes,
 * gratuity and note, plus the gratuity prompt options, merchant reference and healthcare amount.
 * It extends ECLTransactionInterface, so every general transaction member applies too. Most
 * properties come as getter and setter pairs. The subtotal and the original transaction identifier
 * have only getters here, so they cannot be changed through this interface.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLHealthcareAmount;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTaxType;

import java.util.Collection;
import java.util.List;

/**
 * A sale or pre-authorization built from a subtotal, with tax, discount, gratuity and note.
 */
public interface ECLCurrencyTransactionInterface extends ECLTransactionInterface {

    ECLMoney getSubtotal();

    ECLMoney getDiscount();

    void setDiscount(ECLMoney value);

    Collection<ECLTax> getTaxes();

    ECLMoney getTax();

    /**
     * Sets the tax as a {@code SALE_GENERAL} tax.
     *
     * @deprecated use {@link #setTax(ECLMoney, ECLTaxType)}
     */
    @Deprecated
    void setTax(ECLMoney tax);

    /**
     * Use this form rather than the deprecated one-argument setTax, which always applies the
     * SALE_GENERAL type.
     */
    void setTax(ECLMoney tax, ECLTaxType taxType);

    ECLMoney getTotal();

    /**
     * Gives a total with the gratuity left out, next to getTotal.
     */
    ECLMoney getTotalWithoutGratuity();

    String getNote();

    void setNote(String value);

    boolean getIsTaxInclusive();

    void setIsTaxInclusive(boolean isTaxInclusive);

    ECLMoney getGratuity();

    void setGratuity(ECLMoney gratuity);

    boolean isGratuityRequested();

    void setGratuityRequested(boolean isGratuityRequested);

    boolean isGratuityAmountSpecified();

    void setGratuityCustomAmountEntryAllowed(boolean isCustomAmountEntryAllowed);

    boolean isGratuityCustomAmountEntryAllowed();

    /**
     * Each quick value holds either an ECLMoney or a BigDecimal percentage, so check getValueType
     * before casting getValue.
     */
    void setGratuityQuickValues(List<ECLGratuityQuickValue> gratuityQuickValues);

    List<ECLGratuityQuickValue> getGratuityQuickValues();

    String getMerchantTransactionReference();

    void setMerchantTransactionReference(String ref);

    String getOriginalTransactionIdentifier();

    ECLHealthcareAmount getHealthcareAmount();

    void setHealthcareAmount(ECLHealthcareAmount healthcareAmount);

    boolean getSkipAmountOnCardEntryPrompt();

    void setSkipAmountOnCardEntryPrompt(boolean skipAmountOnCardEntryPrompt);
}
