/*
 * Presents a stored transaction search result as receipt data. Most getters read straight from the
 * wrapped ECLTransactionSearchResult. A few derive values from it: the subtotal, the summed tax,
 * the masked PAN and whether a signature applies. The rest return fixed null, false or zero
 * values. The search result is handed in once through the package-private constructor and kept by
 * reference, so each read reflects what that object holds at call time. Apart from
 * getSurchargeAmount and isSignatureEnabled, every method that reads the search result
 * dereferences it directly, so it must not be null.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.util.Collection;
import java.util.Date;

/**
 * Receipt information provider built from a historical transaction search result.
 */
public class HistoricalReceipt extends AbstractReceipt implements ReceiptInfoProvider
{
    /**
     * Single source for every receipt value below; this class never reassigns it after
     * construction.
     */
    protected ECLTransactionSearchResult searchResult;

    /**
     * Historical Receipt
     * @param searchResult
     */
    HistoricalReceipt(ECLTransactionSearchResult searchResult) {
        // Stores the reference as given, with no copy or check, so a null here surfaces later as a
        // NullPointerException in most getters.
        this.searchResult = searchResult;
    }

    /**
     * @return the underlying search result for this receipt information.
     */
    public ECLTransactionSearchResult getSearchResult() {
        return searchResult;
    }

    @Override
    public ECLReceiptType getType()
    {
        return ECLReceiptType.HISTORICAL;
    }

    @Override
	public ECLCommerceError validate() {
		// Always returns null without inspecting the search result.
		return null;
	}
    @Override	
    public String getRefundTransactionIdentifier() {
    	// This class keeps no refund identifier, so the result is always null.
    	return null;
    }

    @Override
    public String getTransactionIdentifier()
    {
        return searchResult.getIdentifier();
    }

    @Override
    public ECLItemizableInterface getItemizedList()
    {
        return null;
    }

    @Override
    public ECLTransactionAuthorizationResult getTransactionAuthorizationResult()
    {
        return searchResult.getAuthorizationResult();
    }

    @Override
    public Date getTransactionDate()
    {
        return searchResult.getUtcDateTime();
    }

    @Override
    public ECLTransactionType getTransactionType()
    {
        return searchResult.getType();
    }

    @Override
    public ECLMoney getAmountAuthorized()
    {
        return searchResult.getAmountAuthorized();
    }

    @Override
    public ECLMoney getAmountTendered()
    {
        // Reads getAmount, a different field from the authorized amount that getTotal and
        // getTotalTendered return.
        return searchResult.getAmount();
    }

    @Override
    public String getMaskedPAN()
    {
        // The full masked card number takes precedence; a mask is built from the last four digits
        // only when it is absent, and with neither the result is null.
        if (searchResult.getMaskedCardNumber() != null)
        {
            return generateMaskPanForReceipt(searchResult.getMaskedCardNumber());
        }
        if (searchResult.getCardLastFour() != null)
        {
            // Pads with exactly twelve asterisks, so a last four of "1234" becomes
            // "************1234".
            return String.format("************%s", searchResult.getCardLastFour());
        }
        return null;
    }

    @Override
    public ECLCardTenderScheme getCardScheme()
    {
        return searchResult.getCardScheme();
    }

    @Override
    public String getAuthCode() {
        return searchResult.getAuthCode();
    }

    @Override
    public ECLMoney getSubtotal()
    {
        // The subtotal leaves out the service fee: with 1050 authorized and a 50 service fee the
        // subtotal is 1000, while getTotal still returns 1050.
        return ECLMoneyUtil.subtract(searchResult.getAmountAuthorized(), searchResult.getTotalServiceFeeAmount());
    }

    @Override
    public ECLMoney getTotal()
    {
        return searchResult.getAmountAuthorized();
    }

    @Override
    public ECLMoney getTotalTendered()
    {
         // Same value as getTotal, the authorized amount, not the getAmount value used by
         // getAmountTendered.
         return searchResult.getAmountAuthorized();
    }

    @Override
    public ECLMoney getBalanceDue()
    {
        return null;
    }

    @Override
    public ECLMoney getAccountBalance()
    {
        return null;
    }

    @Override
    public ECLMoney getDiscount()
    {
        // A new zero amount is built on each call and tagged UNKNOWN rather than with the
        // getCurrencyCode value.
        return new ECLMoney(ECLCurrencyCode.UNKNOWN, 0L);
    }

    @Override
    public ECLMoney getGratuity()
    {
        return searchResult.getGratuity();
    }

    @Override
    public Collection<ECLTax> getTaxes()
    {
        return searchResult.getTaxes();
    }

    @Override
    public ECLMoney getTaxAmount()
    {
        // ret starts as null and is passed to ECLMoneyUtil.add on the first pass; with an empty
        // tax collection no add happens and null is returned.
        ECLMoney ret = null;
        Collection<ECLTax> taxes = getTaxes();
        // getTaxes must return a non-null collection, since it is iterated without a check.
        for (ECLTax tax : taxes)
        {
            ret = ECLMoneyUtil.add(ret, tax.getMoney());
        }
        return ret;
    }

    @Override
    public ECLMoney getSurchargeAmount() {
        // One of only two methods here that accept a null searchResult, returning null instead of
        // throwing.
        return searchResult != null ? searchResult.getTotalSurchargeAmount() : null;
    }
    
    @Override
    public boolean isTaxInclusive() {
    	return false;
    }
    
    @Override
    public ECLMoney getNet() {
        return new ECLMoney(ECLCurrencyCode.UNKNOWN, 0L);
    }

    @Override
    public boolean isCardTransaction()
    {
        // Only a non-empty last-four value counts; a masked card number alone, which getMaskedPAN
        // can still use, does not make this true.
        return searchResult.getCardLastFour() != null && searchResult.getCardLastFour().length() > 0;
    }

    @Override
    public boolean isTransactionOffline()
    {
        return false;
    }

    @Override
    public boolean isForced()
    {
        return false;
    }

    @Override
    public ECLTenderType getTenderType()
    {
        return searchResult.getTenderType();
    }


    @Override
    public ECLCardType getCardType()
    {
        return searchResult.getCardType();
    }

    @Override
    public ECLCardEntryType getCardEntryType()
    {
        return searchResult.getCardEntryType();
    }

    @Override
    public String getIccCardType()
    {
        // Unlike the other ICC getters, card type and mode are not read from the search result and
        // are always null.
        return null;
    }

    @Override
    public ECLTransactionMode getIccMode()
    {
        return null;
    }

    @Override
    public String getIccAppName()
    {
        return searchResult.getIccAppName();
    }

    @Override
    public String getIccApplicationId()
    {
        return searchResult.getIccApplicationId();
    }

    @Override
    public String getIccTerminalVerificationResult()
    {
        return searchResult.getIccTerminalVerificationResult();
    }

    /**
     * @return the transaction status info stored in the search result.
     */
    @Override
    public String getIccTransactionStatusInfo()
    {
        return searchResult.getIccTransactionStatusInfo();
    }

    @Override
    public ECLCardholderVerificationMethod getIccCardholderVerificationMethodResult() {
        return searchResult.getIccCardholderVerificationMethodResult();
    }

    /**
     * @return the signature stored in the search result.
     */
    @Override
    public ECLSignatureData getDigitalSignature()
    {
        // Reads the signature field directly and wraps it in a fresh ECLSignatureData on each
        // call.
        if(searchResult.signature !=null)
        {
            return new ECLSignatureData(searchResult.signature);
        }

        return null;
    }

    @Override
    public ECLAccountInformation getAccountInformation()
    {
        // Returns the accountInformation field, which this class never assigns.
        return accountInformation;
    }

    @Override
    public ECLSignatureOption getSignatureOption()
    {
        return searchResult.getSignatureOption();
    }

    @Override
    public ECLSignatureRequestReason getSignatureActionOnCardReader()
    {
        return null;
    }

    @Override
    public boolean isSignatureEnabled()
    {
        boolean result = false;
        // Without a search result or a signature option the answer stays false; the switch below
        // can only grant eligibility.
        if (searchResult != null && searchResult.getSignatureOption() != null) {
            switch (searchResult.getSignatureOption()) {
                case ENABLED_ALL:
                    result = true;
                    break;
                case OPTIONAL:
                    // OPTIONAL counts only when a signature was captured; OPTIONAL with no stored
                    // signature gives false and skips the ReceiptUtil check.
                    result = searchResult.signature != null;
                    break;
                case ENABLED_MSR_ONLY:
                    // ENABLED_MSR_ONLY applies only to transactions with no ICC application id
                    // recorded, either null or empty.
                    result = searchResult.getIccApplicationId() == null || searchResult.getIccApplicationId().length() == 0;
                    break;
                default:
                    // Any other option leaves result false.
                    break;
            }
            if (result) {
                // A switch-approved result must also pass
                // ReceiptUtil.transactionSupportsSignature, given the authorized total, the ICC
                // application id and the entry type; this step can turn true into false but never
                // the reverse.
                result = ReceiptUtil.transactionSupportsSignature(this.getTotal(), searchResult.getIccApplicationId(), this.getCardEntryType());
            }
        }
        return result;
    }

    @Override
    public String getIssuerApplicationData()
    {
        return searchResult.getIccIad();
    }

    /**
     * @return returns null as this is not available for historical.
     */
    @Override
    public String getApplicationCryptogram()
    {
        return null;
    }

    /**
     * @return returns null as this is not available for historical.
     */
    @Override
    public String getApplicationTransactionCounter()
    {
        return null;
    }

    @Override
    public String getOctRefNumber() {
        return searchResult.getOctRefNumber();
    }

    @Override
    public ECLMoney getServiceFeeAmount() {
        return searchResult.getTotalServiceFeeAmount();
    }

    @Override
    public String getCardHoldersFirstName() {
        return searchResult.getCardHoldersFirstName();
    }

    @Override
    public String getCardHoldersLastName() {
        return searchResult.getCardHoldersLastName();
    }

    /**
     * @return null
     */
    @Override
    public String getAuthorizationMode()
    {
        return null;
    }

    /**
     * @return null
     */
    @Override
    public String getAuthorizationResponseCode()
    {
        return null;
    }

    /**
     * @return the currency code of this receipt.
     */
    @Override
    public ECLCurrencyCode getCurrencyCode()
    {
        return searchResult.getCurrencyCode();
    }


    /**
     * @return false as the settlement indicator does not exist in historical receipt.
     */
    @Override
    public boolean isScheduledForSettlement() {
        return false;
    }


    /**
     * @return null
     */
    @Override
    public String getSettleTransactionCount() {
        return null;
    }


    /**
     * @return null
     */
    @Override
    public ECLMoney getSettleTransactionAmount() {
        return null;
    }


    /**
     * @return null
     */
    @Override
    public String getSettleGiftCardCount() {
        return null;
    }


    /**
     * @return null
     */
    @Override
    public ECLMoney getSettleGiftCardAmount() {
        return null;
    }


    /**
     * @return over the counter amount for this receipt.
     */
    @Override
    public ECLMoney getOverTheCounterAmount() {
        return searchResult.getOverTheCounterAmount();
    }


    /**
     * @return prescription amount for this receipt.
     */
    @Override
    public ECLMoney getPrescriptionAmount() {
        return searchResult.getPrescriptionAmount();
    }


    /**
     * @return clinic amount for this receipt.
     */
    @Override
    public ECLMoney getClinicAmount() {
        return searchResult.getClinicAmount();
    }


    /**
     * @return dental amount for this receipt.
     */
    @Override
    public ECLMoney getDentalAmount() {
        return searchResult.getDentalAmount();
    }


    /**
     * @return vision amount for this receipt.
     */
    @Override
    public ECLMoney getVisionAmount() {
        return searchResult.getVisionAmount();
    }


    /**
     * @return transit amount for this receipt.
     */
    @Override
    public ECLMoney getTransitAmount() {
        return searchResult.getTransitAmount();
    }

}
