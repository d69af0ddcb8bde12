/*
 * Turns a transaction, its tender and its outcome into the values a receipt prints. Each getter
 * chooses its source by runtime type: card, EMV and settle outcome subtypes give card, ICC and
 * settlement data, transaction subtypes give amounts, and tender subtypes give cash tendered,
 * forced and signature data. When no type matches, a getter returns null, UNKNOWN, DISABLED, false
 * or a shared zero amount. The amount getters build on one another: getTotal falls back to
 * getTotalTendered, which falls back to getAccountBalance for balance inquiries. getNet and
 * isSignatureEnabled in turn reuse getTotal. All values are read live from the three objects at
 * call time, and nothing is cached.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLHealthcareAmount;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 *
 * Concrete implementation of {@link ReceiptInfoProvider} for transactions.
 *
 */
public class TransactionReceipt extends AbstractReceipt implements ReceiptInfoProvider {

    protected ECLTransactionInterface transaction;
    protected ECLTransactionOutcome outcome;
    private ECLTenderInterface tender;

    /**
     * Shared by every receipt as the fallback amount: UNKNOWN currency and a value of 0.
     */
    private static ECLMoney zeroAmount = new ECLMoney(ECLCurrencyCode.UNKNOWN, 0L);

    /**
     * No argument is checked. getTransactionIdentifier, getTransactionDate, getCurrencyCode,
     * getServiceFeeAmount, getAuthorizationMode and isTransactionOffline dereference outcome
     * directly. getTenderType dereferences tender, and validate dereferences transaction. Those
     * calls need non-null values, while other getters test outcome for null first.
     */
    TransactionReceipt(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome outcome) {
        super();
        this.tender = tender;
        this.transaction = transaction;
        this.outcome = outcome;
    }

    @Override
    public ECLReceiptType getType() {
        return ECLReceiptType.TRANSACTION;
    }

    /**
     * The transaction this receipt is for
     *
     * @return ECLTransactionInterface
     */
    public ECLTransactionInterface getTransaction() {
        return this.transaction;
    }

    @Override
    public ECLMoney getAmountAuthorized() {
        // Only card outcomes report an authorized amount here, even though getTotal and
        // getSubtotal read getAmountAuthorized from any outcome.
        if(outcome instanceof ECLCardTransactionOutcome) {
            return outcome.getAmountAuthorized();
        } else {
            return null;
        }
    }

    @Override
    public ECLMoney getAmountTendered() {
        // A cash tender reports what the customer handed over. Every other tender reuses
        // getTotalTendered, so the two values match for non-cash tenders.
        if(this.tender instanceof ECLCashTenderInterface) {
            final ECLCashTenderInterface tenderInterface = (ECLCashTenderInterface) tender;
            return tenderInterface.getAmountTendered();
        }
        return getTotalTendered();
    }

    @Override
    public ECLCommerceError validate() {
        return transaction.checkReceiptSupport();
    }

    @Override
    public String getRefundTransactionIdentifier() {
        String refundTxnIdentifier = null;
        // Only linked refunds carry the identifier of the original transaction. Every other type
        // returns null.
        if(transaction instanceof LinkedRefundTransaction) {
            refundTxnIdentifier = ((LinkedRefundTransaction) transaction).getOriginalTransactionIdentifier();
        }
        return refundTxnIdentifier;
    }

    @Override
    public String getTransactionIdentifier() {
        return outcome.getIdentifier();
    }

    @Override
    public ECLItemizableInterface getItemizedList() {
        if(!(transaction instanceof ECLItemizableInterface)) {
            return null;
        }
        return (ECLItemizableInterface)transaction;
    }

    @Override
    public Date getTransactionDate() {
        return outcome.getDateTime();
    }

    @Override
    public ECLTransactionAuthorizationResult getTransactionAuthorizationResult() {
        return outcome.getAuthorizationResult();
    }

    @Override
    public ECLTransactionType getTransactionType() {
        return transaction.getType();
    }

    @Override
    public String getMaskedPAN() {
        // Card number details exist only on card outcomes. The raw mask is reformatted by the
        // shared receipt helper before printing.
        if (!(outcome instanceof ECLCardTransactionOutcome)) {
            return null;
        }
        //Use generated mask pan for receipt
        return AbstractReceipt.generateMaskPanForReceipt(((ECLCardTransactionOutcome)outcome).getMaskPan());
    }

    @Override
    public ECLCardTenderScheme getCardScheme() {
        if(!(outcome instanceof ECLCardTransactionOutcome)) {
            return null;
        }

        return ((ECLCardTransactionOutcome)outcome).getCardScheme();
    }

    @Override
    public String getAuthCode() {
        if(outcome instanceof ECLCardTransactionOutcome) {
            return ((ECLCardTransactionOutcome)outcome).getAuthCode();
        } else {
            return null;
        }
    }

    @Override
    public ECLMoney getSubtotal() {
        // Branch order matters: a transaction that implements ECLCurrencyTransactionInterface
        // never reaches the AmountTransaction branch.
        if (transaction instanceof ECLCurrencyTransactionInterface) {
            final ECLCurrencyTransactionInterface txn = (ECLCurrencyTransactionInterface) transaction;
            // A tax-inclusive subtotal already contains tax, so the tax is removed. For example, a
            // subtotal of 10.00 with 0.80 tax included prints 9.20.
            if (txn.getIsTaxInclusive()) {
                return ECLMoneyUtil.subtract(txn.getSubtotal(), txn.getTax());
            }
            return txn.getSubtotal();
        } else if (transaction instanceof AmountTransaction) {
            return ((AmountTransaction)transaction).getAmount();
        } else {
            // With no transaction amount available, the subtotal is derived from the outcome. For
            // example, 25.00 authorized minus a 1.00 surcharge, no service fee and a 4.00 tip
            // gives 20.00.
            if (outcome != null) {
                return ECLMoneyUtil.subtract(outcome.getAmountAuthorized(), outcome.getSurchargeAmount(), outcome.getServiceFeeAmount(), outcome.getTipAmount());
            } else {
                return zeroAmount;
            }
        }
    }

    @Override
    public ECLMoney getTotal() {
        // The authorized amount wins whenever the outcome has one. A null outcome, or a null
        // authorized amount, falls back to the tendered total.
        if(outcome != null && outcome.getAmountAuthorized() != null) {
            return outcome.getAmountAuthorized();
        } else{
            return getTotalTendered();
        }
    }

    @Override
    public ECLMoney getTotalTendered() {
        if (transaction instanceof ECLCurrencyTransactionInterface) {
            final ECLCurrencyTransactionInterface txn = (ECLCurrencyTransactionInterface) transaction;
            // Any extra charge is added on top of the transaction total. For example, a 50.00
            // total with a 1.50 extra charge gives 51.50, and without extra charge info the total
            // is returned unchanged.
            ECLMoney totalBeforeSurcharge = txn.getTotal();
            if(txn.getExtraChargeInfo() != null) {
                return ECLMoneyUtil.add(totalBeforeSurcharge, txn.getExtraChargeInfo().getAmount());
            }
            return totalBeforeSurcharge;
        } else if (transaction instanceof AmountBearingTransaction) {
            return ((AmountBearingTransaction)transaction).getAmount();
        } else if (transaction instanceof PreAuthTransaction) {
            return ((PreAuthTransaction)transaction).getAmount();
        } else if (transaction instanceof AmountTransaction) {
            return ((AmountTransaction)transaction).getAmount();
        } else if (transaction instanceof VoidTransaction) {
            return ((VoidTransaction)transaction).getAmount();
        } else if (transaction instanceof ECLBalanceInquiryTransactionInterface) {
            // Balance inquiries carry no amount, so the card outcome's account balance is used.
            // This gives null for non-card outcomes.
            return getAccountBalance();
        } else {
            return zeroAmount;
        }
    }

    @Override
    public ECLMoney getDiscount() {
        return transaction instanceof ECLCurrencyTransactionInterface ? ((ECLCurrencyTransactionInterface) transaction).getDiscount() : zeroAmount;
    }

    @Override
    public ECLMoney getGratuity() {
        if (transaction instanceof ECLCurrencyTransactionInterface) {
            final ECLCurrencyTransactionInterface txn = (ECLCurrencyTransactionInterface) transaction;
            // A gratuity is shown only when one was explicitly specified; otherwise the result is
            // null rather than zero.
            return txn.isGratuityAmountSpecified() ? txn.getGratuity() : null;
        } else if(transaction instanceof ECLTipAdjustTransactionInterface){
            // For tip adjustments the tip comes from the outcome, which must be non-null on this
            // path.
            return outcome.getTipAmount();
        } else {
            return null;
        }
    }

    @Override
    public Collection<ECLTax> getTaxes() {
        // Non-currency transactions return an empty set, so getTaxAmount totals an empty
        // collection.
        return transaction instanceof ECLCurrencyTransactionInterface ? ((ECLCurrencyTransactionInterface) transaction).getTaxes() : Collections.<ECLTax> emptySet();
    }

    @Override
    public ECLMoney getTaxAmount() {
        return ECLMoneyUtil.getTaxesTotal(getTaxes());
    }

    @Override
    public ECLMoney getSurchargeAmount() {
        return outcome != null ? outcome.getSurchargeAmount() : null;
    }

    @Override
    public ECLMoney getBalanceDue() {
        if (!(outcome instanceof ECLCardTransactionOutcome)) {
            return null;
        }

        return ((ECLCardTransactionOutcome)outcome).getBalanceDue();
    }

    @Override
    public ECLMoney getAccountBalance() {
        return outcome instanceof ECLCardTransactionOutcome ? ((ECLCardTransactionOutcome) outcome).getAccountBalance() : null;
    }

    @Override
    public boolean isScheduledForSettlement() {
        // The settlement getters answer only for settle outcomes. Otherwise they give false or
        // null.
        return outcome instanceof ECLSettleTransactionOutcome ? ((ECLSettleTransactionOutcome)outcome).isScheduledForSettlement() : false;
    }

    @Override
    public String getSettleTransactionCount() {
        return outcome instanceof ECLSettleTransactionOutcome ? ((ECLSettleTransactionOutcome)outcome).getSettleTransactionCount() : null;
    }

    @Override
    public ECLMoney getSettleTransactionAmount() {
        return outcome instanceof ECLSettleTransactionOutcome ? ((ECLSettleTransactionOutcome)outcome).getSettleTransactionAmount() : null;
    }

    @Override
    public String getSettleGiftCardCount() {
        return outcome instanceof ECLSettleTransactionOutcome ? ((ECLSettleTransactionOutcome)outcome).getSettleGiftCardCount() : null;
    }

    @Override
    public ECLMoney getSettleGiftCardAmount() {
        return outcome instanceof ECLSettleTransactionOutcome ? ((ECLSettleTransactionOutcome)outcome).getSettleGiftCardAmount() : null;
    }

    @Override
    public boolean isForced() {
        // Forced means a card tender whose voice referral was both handled and approved. Every
        // other tender is never forced.
        return ((this.tender instanceof CardTender) && ((CardTender) this.tender).isVoiceReferralHandled() && ((CardTender) this.tender).isVoiceReferralApproved());
    }

    @Override
    public boolean isTaxInclusive() {
        return transaction instanceof ECLCurrencyTransactionInterface ? ((ECLCurrencyTransactionInterface) transaction).getIsTaxInclusive() : false;
    }

    /**
     * Net amount: for tax-inclusive transactions the total without gratuity minus tax, otherwise the total.
     *
     * @return Net amount
     */
    @Override
    public ECLMoney getNet() {
        if (isTaxInclusive()) {
            // isTaxInclusive is true only for an ECLCurrencyTransactionInterface, so both casts
            // hold here. The gratuity is excluded before the tax is removed, so a tip never counts
            // toward the net.
            return ECLMoneyUtil.subtract(((ECLCurrencyTransactionInterface) transaction).getTotalWithoutGratuity(), ((ECLCurrencyTransactionInterface) transaction).getTax());
        }
        return getTotal();
    }

    @Override
    public boolean isCardTransaction() {
        return outcome instanceof ECLCardTransactionOutcome;
    }

    @Override
    public boolean isTransactionOffline() {
        ECLTransactionAuthorizationResult authResult = outcome.getAuthorizationResult();
        // Only APPROVED_OFFLINE counts as offline. A null or any other result gives false.
        return authResult != null && authResult == ECLTransactionAuthorizationResult.APPROVED_OFFLINE;
    }

    @Override
    public ECLTenderType getTenderType() {
        return tender.getType();
    }

    @Override
    public ECLCardType getCardType() {
        // Non-card outcomes report UNKNOWN rather than null, for both the card type and the entry
        // type.
        return outcome instanceof ECLCardTransactionOutcome ? ((ECLCardTransactionOutcome)outcome).getCardType() : ECLCardType.UNKNOWN;
    }

    @Override
    public ECLCardEntryType getCardEntryType() {
        return outcome instanceof ECLCardTransactionOutcome ? ((ECLCardTransactionOutcome)outcome).getCardEntryType() : ECLCardEntryType.UNKNOWN;
    }

    @Override
    public String getIccCardType() {
        // Most ICC fields need an EMV outcome, but getIccMode accepts any card outcome.
        return outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome)outcome).getIccCardType() : null;
    }

    @Override
    public String getIccAppName() {
        return outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome)outcome).getIccAppName() : null;
    }

    @Override
    public ECLTransactionMode getIccMode() {
        return outcome instanceof ECLCardTransactionOutcome ? ((ECLCardTransactionOutcome)outcome).getIccMode() : null;
    }

    @Override
    public String getIccApplicationId() {
        return outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome)outcome).getIccAid() : null;
    }

    @Override
    public String getIccTerminalVerificationResult() {
        return outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome)outcome).getIccTvr() : null;
    }

    @Override
    public String getIccTransactionStatusInfo() {
        return outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome)outcome).getIccTsi() : null;
    }

    @Override
    public ECLCardholderVerificationMethod getIccCardholderVerificationMethodResult() {
        return outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome)outcome).getIccCvmr() : null;
    }

    @Override
    public ECLSignatureData getDigitalSignature() {
        return tender instanceof ECLCardTenderInterface ? ((ECLCardTenderInterface)tender).getDigitalSignature() : null;
    }

    @Override
    public ECLAccountInformation getAccountInformation() {
        // Returns the field inherited from AbstractReceipt; this class never assigns it.
        return this.accountInformation;
    }

    @Override
    public ECLSignatureOption getSignatureOption() {
        // Non-card or missing outcomes report DISABLED, so callers always receive a non-null
        // option.
        if (outcome != null && outcome instanceof ECLCardTransactionOutcome) {
            return ((ECLCardTransactionOutcome) outcome).getSignatureOption();
        }
        return ECLSignatureOption.DISABLED;
    }

    @Override
    public ECLSignatureRequestReason getSignatureActionOnCardReader() {
        return outcome != null ? outcome.getSignatureActionOnCardReader() : null;
    }

    @Override
    public boolean isSignatureEnabled() {
        boolean signatureEnabled = false;
    	// A missing outcome, or a non-card outcome, never enables a signature.
    	if (this.outcome == null) {
    		return false;
    	} else if (this.outcome instanceof ECLCardTransactionOutcome) {
    		ECLSignatureOption signatureOption = ((ECLCardTransactionOutcome)outcome).getSignatureOption();
    		if(signatureOption == null) {
    			return false;
    		}
    		// ENABLED_ALL always enables a signature, and ENABLED_MSR_ONLY enables it only for
    		// non-EMV outcomes. OPTIONAL is off if the reader reports device capture as cancelled;
    		// otherwise it needs a CardTender whose signature was not cancelled. Any other option
    		// leaves the signature disabled.
    		switch (signatureOption) {
	    		case ENABLED_ALL:
	    			signatureEnabled = true;
	    			break;
	    		case ENABLED_MSR_ONLY:
	    			signatureEnabled = !(this.outcome instanceof ECLEmvCardTransactionOutcome);
	    			break;
	    		case OPTIONAL:
	    			signatureEnabled =  getSignatureActionOnCardReader() == ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED ? false : this.tender instanceof CardTender && !((CardTender)this.tender).isSignatureCancelled();
	    			break;
	    		default:
	    			break;
    		}

    		// For EMV outcomes, an enabled signature is then checked against the total, the
    		// application id and the entry type. That check can turn the signature off but never
    		// on.
    		if (signatureEnabled && this.outcome instanceof ECLEmvCardTransactionOutcome) {
    			ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome)outcome;
				signatureEnabled = ReceiptUtil.transactionSupportsSignature(this.getTotal(), emvOutcome.getIccAid(), this.getCardEntryType());
			}

    	}
    	return signatureEnabled;
    }

    @Override
    public String getIssuerApplicationData() {
        return this.outcome != null && this.outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome) this.outcome).getIssuerApplicationData() : null;
    }

    @Override
    public String getApplicationCryptogram() {
        return this.outcome != null && this.outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome) this.outcome).getIccAc() : null;
    }

    @Override
    public String getApplicationTransactionCounter() {
        return this.outcome != null && this.outcome instanceof ECLEmvCardTransactionOutcome ? ((ECLEmvCardTransactionOutcome) this.outcome).getIccAtc() : null;
    }

    @Override
    public String getOctRefNumber() {
        if (this.transaction instanceof OctMoneyTransferTransaction) {
            return ((OctMoneyTransferTransaction) this.transaction).getOctRefNumber();
        }
        return null;
    }

    @Override
    public ECLMoney getServiceFeeAmount() {
        return this.outcome.getServiceFeeAmount();
    }

    @Override
    public String getCardHoldersFirstName() {
        if (outcome instanceof ECLCardTransactionOutcome) {
            return ((ECLCardTransactionOutcome) outcome).getCardHoldersFirstName();
        }
        return null;
    }

    @Override
    public String getCardHoldersLastName() {
        if (outcome instanceof ECLCardTransactionOutcome) {
            return ((ECLCardTransactionOutcome) outcome).getCardHoldersLastName();
        }
        return null;
    }

    @Override
    public String getAuthorizationMode() {
        // getAuthorizationMode is called twice and converted to text. The outcome must be
        // non-null.
        return outcome.getAuthorizationMode() != null ? outcome.getAuthorizationMode().toString() : null;
    }

    @Override
    public String getAuthorizationResponseCode() {
        if (outcome instanceof ECLEmvCardTransactionOutcome) {
            return ((ECLEmvCardTransactionOutcome) outcome).getIccArc();
        }
        return null;
    }

    @Override
    public ECLCurrencyCode getCurrencyCode() {
        return outcome.getCurrencyCode();
    }

    @Override
    public ECLMoney getOverTheCounterAmount() {
        // All six healthcare getters share getHealthcareAmount. Each returns null for non-currency
        // transactions, or when the transaction has no healthcare amount.
        ECLHealthcareAmount healthcareAmount = getHealthcareAmount();
        return healthcareAmount != null ? healthcareAmount.getOverTheCounterAmount() : null;
    }

    @Override
    public ECLMoney getPrescriptionAmount() {
        ECLHealthcareAmount healthcareAmount = getHealthcareAmount();
        return healthcareAmount != null ? healthcareAmount.getPrescriptionAmount() : null;
    }

    @Override
    public ECLMoney getClinicAmount() {
        ECLHealthcareAmount healthcareAmount = getHealthcareAmount();
        return healthcareAmount != null ? healthcareAmount.getClinicAmount() : null;
    }

    @Override
    public ECLMoney getDentalAmount() {
        ECLHealthcareAmount healthcareAmount = getHealthcareAmount();
        return healthcareAmount != null ? healthcareAmount.getDentalAmount() : null;
    }

    @Override
    public ECLMoney getVisionAmount() {
        ECLHealthcareAmount healthcareAmount = getHealthcareAmount();
        return healthcareAmount != null ? healthcareAmount.getVisionAmount() : null;
    }

    @Override
    public ECLMoney getTransitAmount() {
        ECLHealthcareAmount healthcareAmount = getHealthcareAmount();
        return healthcareAmount != null ? healthcareAmount.getTransitAmount() : null;
    }

    /**
     * @return healthcare amount or {@code null} if no amount found (transaction is not {@link ECLCurrencyTransactionInterface})
     */
    private ECLHealthcareAmount getHealthcareAmount() {
        if (transaction instanceof ECLCurrencyTransactionInterface) {
            ECLCurrencyTransactionInterface currencyTransaction = (ECLCurrencyTransactionInterface) transaction;
            return currencyTransaction.getHealthcareAmount();
        }
        return null;
    }

}
