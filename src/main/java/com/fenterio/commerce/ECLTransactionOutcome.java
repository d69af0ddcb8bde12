/*
 * Holds the result of one transaction: authorization result, identifiers, amounts, surcharge and
 * service-fee details, signature state and processing response flags. Instances come from a
 * GenericBuilder subclass, whose build() runs validateParameters() before the constructor copies
 * the builder's fields; a protected copy constructor lets subclasses start from an existing
 * outcome. Approval decides what is kept: the constructor drops amounts and service-fee data for a
 * result that is not approved, and updateResult() clears service fee and surcharge when a later
 * result is not approved. Signature state and response flags are filled in after construction
 * through setters and addResponseFlag().
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLSurchargeStatus;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationMode;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTransactionProcessingResponseFlag;

import java.util.Date;
import java.util.EnumSet;

public class ECLTransactionOutcome {
    protected ECCError signatureError;
    protected boolean signatureNeeded;
    protected boolean signatureSent;
    protected ECLSignatureRequestReason signatureActionOnCardReader;
    /**
     * Starts empty and is only added to in this class; getResponseFlags() hands out a copy, so
     * callers cannot change this set.
     */
    private EnumSet<ECLTransactionProcessingResponseFlag> responseFlags = EnumSet.noneOf(ECLTransactionProcessingResponseFlag.class);
    protected ECLTransactionType transactionType;
    protected ECLTransactionAuthorizationResult authorizationResult;
    protected String identifier;
    protected String merchantTransactionReference;
    protected String note;
    protected Date dateTime;
    protected Object receiptData;
    protected ECLTenderType tenderType;
    protected ECLSurchargeStatus surchargeStatus;

    protected ECLMoney amountAuthorized;
    protected ECLMoney baseAmount;
    protected ECLMoney tipAmount;
    protected ECLMoney surchargeAmount;
    protected ECLMoney serviceFeeAmount;
    protected String serviceFeeTransactionId;
    protected String serviceFeeTransactionApprovalCode;
    protected Date serviceFeeTransactionDate;
    protected ECLTransactionAuthorizationMode authorizationMode;

    protected ECCError error;

    /**
     * Copies every builder field, but the eight amount and service-fee fields only when the result
     * is approved. For example, a declined result built with amountAuthorized 10.00 ends with all
     * amounts null, so getCurrencyCode() returns UNSET. Surcharge status is copied either way,
     * which is why validateParameters() sets it for declined results.
     */
    protected ECLTransactionOutcome(GenericBuilder b) {
        transactionType = b.transactionType;
        authorizationResult = b.authorizationResult;
        identifier = b.identifier;
        merchantTransactionReference = b.merchantTransactionReference;
        note = b.note;
        dateTime = b.date;
        receiptData = b.receiptData;
        tenderType = b.tenderType;
        surchargeStatus = b.surchargeStatus;
        if (ECLTransactionAuthorizationResult.isApproved(authorizationResult)) {
            amountAuthorized = b.amountAuthorized;
            baseAmount = b.baseAmount;
            tipAmount = b.tipAmount;
            surchargeAmount = b.surchargeAmount;
            serviceFeeAmount = b.serviceFeeAmount;
            serviceFeeTransactionId = b.serviceFeeTransactionId;
            serviceFeeTransactionApprovalCode = b.serviceFeeTransactionApprovalCode;
            serviceFeeTransactionDate = b.serviceFeeTransactionDate;
        }
        authorizationMode = b.authorizationMode;
        error = b.error;
    }

    /**
     * Copies field references only; signature fields and response flags are not carried over, so
     * the new outcome starts with both signature booleans false and an empty flag set.
     */
    protected ECLTransactionOutcome(ECLTransactionOutcome o) {
        transactionType = o.transactionType;
        this.authorizationResult = o.authorizationResult;
        this.identifier = o.identifier;
        this.merchantTransactionReference = o.merchantTransactionReference;
        note = o.note;
        dateTime = o.dateTime;
        receiptData = o.receiptData;
        tenderType = o.tenderType;
        this.amountAuthorized = o.amountAuthorized;
        baseAmount = o.baseAmount;
        surchargeAmount = o.surchargeAmount;
        surchargeStatus = o.surchargeStatus;
        serviceFeeAmount = o.serviceFeeAmount;
        serviceFeeTransactionId = o.serviceFeeTransactionId;
        serviceFeeTransactionApprovalCode = o.serviceFeeTransactionApprovalCode;
        serviceFeeTransactionDate = o.serviceFeeTransactionDate;
        authorizationMode = o.authorizationMode;
        this.tipAmount = o.tipAmount;
        this.error = o.error;
    }

    /**
     * The base outcome reports itself complete as soon as it is checked.
     */
    public boolean isCompleteDuringCheckOfTransactionCompletion() {
        return true;
    }

    /**
     * Empty hook in the base class; receiving an outcome changes nothing here.
     */
    public void receivedOutcomeForTransaction(ECLCardReaderTransactionInterface transaction, ECLCardReaderInterface reader) {
    }

    public boolean isSignatureSent() {
        return signatureSent;
    }

    public void setSignatureSent(boolean signatureSent) {
        this.signatureSent = signatureSent;
    }

    public boolean isSignatureNeeded() {
        return signatureNeeded;
    }

    public void setSignatureNeeded(boolean signatureNeeded) {
        this.signatureNeeded = signatureNeeded;
    }

    public ECLSignatureRequestReason getSignatureActionOnCardReader() {
        return signatureActionOnCardReader;
    }

    public void setSignatureActionOnCardReader(ECLSignatureRequestReason signatureActionOnCardReader) {
        this.signatureActionOnCardReader = signatureActionOnCardReader;
    }

    public boolean isApproved() {
        return ECLTransactionAuthorizationResult.isApproved(authorizationResult);
    }

    /**
     * A later result that is not approved clears service fee and surcharge, but amountAuthorized,
     * baseAmount and tipAmount stay as they were.
     */
    protected void updateResult(ECLTransactionAuthorizationResult result) {
        authorizationResult = result;
        if (!ECLTransactionAuthorizationResult.isApproved(result)) {
            clearServiceFee();
            clearSurcharge();
        }
    }

    public ECCError getError() {
        return error;
    }

    void setError(ECCError error) {
        this.error = error;
    }

    public ECLTransactionType getTransactionType() {
        return transactionType;
    }

    public ECLTransactionAuthorizationResult getAuthorizationResult() {
        return authorizationResult;
    }

    /**
     * When a service fee transaction id is present, the service fee is folded into the reported
     * amount. For example, 10.00 authorized with a 0.50 fee and a non-empty fee id gives 10.50;
     * with a null or empty id the plain 10.00 is returned.
     */
    public ECLMoney getAmountAuthorized() {
        String serviceFeeReferenceTransactionId = serviceFeeTransactionId;
        if (serviceFeeReferenceTransactionId != null && !serviceFeeReferenceTransactionId.isEmpty()) {
            return ECLMoneyUtil.add(amountAuthorized, serviceFeeAmount);
        } else {
            return amountAuthorized;
        }
    }

    public ECLMoney getSurchargeAmount() {
        return surchargeAmount;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMerchantTransactionReference() {
        return merchantTransactionReference;
    }

    public String getNote() {
        return note;
    }

    public ECCError getSignatureError() {
        return signatureError;
    }

    /**
     * Recording a signature error also marks the signature as sent, even when the error passed in
     * is null.
     */
    public void setSignatureError(ECCError signatureError) {
        setSignatureSent(true);
        this.signatureError = signatureError;
    }

    public ECLSurchargeStatus getSurchargeStatus() {
        return surchargeStatus;
    }

    /**
     * Builds a fresh ECLTransactionNotApproved error each call for an outcome that is not
     * approved; approved outcomes get null.
     */
    ECCError getNotApprovedError() {
        if (!isApproved()) {
            return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNotApproved);
        }
        return null;
    }

    Object getReceiptData() {
        return receiptData;
    }

    public boolean isUpdateRequired() {
        return false;
    }

    public ECLTenderType getTenderType() {
        return tenderType;
    }

    public ECLMoney getServiceFeeAmount() {
        return serviceFeeAmount;
    }

    public ECLMoney getBaseAmount() {
        return baseAmount;
    }

    public String getServiceFeeTransactionId() {
        return serviceFeeTransactionId;
    }

    public String getServiceFeeTransactionApprovalCode() {
        return serviceFeeTransactionApprovalCode;
    }

    public Date getServiceFeeTransactionDate() {
        return serviceFeeTransactionDate;
    }

    public String getAttribute(String attributeName) {
        return null;
    }

    public ECLTransactionAuthorizationMode getAuthorizationMode() {
        return authorizationMode;
    }

    public ECLMoney getTipAmount() {
        return tipAmount;
    }

    /**
     * Takes the currency from the first non-null amount in this order: authorized, base,
     * surcharge, service fee, tip. If all are null, for example after a decline, the result is
     * UNSET.
     */
    public ECLCurrencyCode getCurrencyCode() {
        ECLCurrencyCode currencyCode = ECLCurrencyCode.UNSET;
        if (amountAuthorized != null) {
            currencyCode = amountAuthorized.getCurrencyCode();
        } else if (baseAmount != null) {
            currencyCode = baseAmount.getCurrencyCode();
        } else if (surchargeAmount != null) {
            currencyCode = surchargeAmount.getCurrencyCode();
        } else if (serviceFeeAmount != null) {
            currencyCode = serviceFeeAmount.getCurrencyCode();
        } else if (tipAmount != null) {
            currencyCode = tipAmount.getCurrencyCode();
        }
        return currencyCode;
    }

    /**
     * Null flags are ignored, so the set never holds null.
     */
    protected void addResponseFlag(ECLTransactionProcessingResponseFlag responseFlag) {
        if (responseFlag != null) {
            responseFlags.add(responseFlag);
        }
    }

    protected EnumSet<ECLTransactionProcessingResponseFlag> getResponseFlags() {
        return EnumSet.copyOf(responseFlags);
    }

    private void clearServiceFee() {
        serviceFeeAmount = null;
        serviceFeeTransactionId = null;
        serviceFeeTransactionApprovalCode = null;
        serviceFeeTransactionDate = null;
    }

    private void clearSurcharge() {
        surchargeAmount = null;
        surchargeStatus = null;
    }

    /**
     * Self-typed builder: each setter returns self(), so chained calls keep the concrete subclass
     * type and its extra setters stay reachable.
     */
    public static abstract class GenericBuilder<T extends GenericBuilder<T>> {
        protected ECLTransactionAuthorizationResult authorizationResult;
        protected String identifier;
        protected String merchantTransactionReference;
        protected String note;
        protected Date date;
        protected Object receiptData;
        protected ECLTenderType tenderType;

        protected ECLMoney amountAuthorized;
        protected ECLMoney surchargeAmount;
        protected ECLSurchargeStatus surchargeStatus;
        protected ECLMoney serviceFeeAmount;
        protected ECLMoney tipAmount;

        protected ECCError error;
        protected ECLTransactionType transactionType;
        protected ECLTransactionAuthorizationMode authorizationMode;

        ECLMoney baseAmount;
        protected String serviceFeeTransactionId;
        protected String serviceFeeTransactionApprovalCode;
        protected Date serviceFeeTransactionDate;

        public abstract T self();

        public T transactionType(ECLTransactionType type) {
            this.transactionType = type;
            return self();
        }

        public T authorizationResult(ECLTransactionAuthorizationResult result) {
            this.authorizationResult = result;
            return self();
        }

        public T authorizationMode(ECLTransactionAuthorizationMode authorizationMode) {
            this.authorizationMode = authorizationMode;
            return self();
        }

        public T identifier(String identifier) {
            this.identifier = identifier;
            return self();
        }

        public T merchantTransactionReference(String merchantTransactionReference) {
            this.merchantTransactionReference = merchantTransactionReference;
            return self();
        }

        public T note(String note) {
            this.note = note;
            return self();
        }

        public T date(Date date) {
            this.date = date;
            return self();
        }

        public T receiptData(Object receiptData) {
            this.receiptData = receiptData;
            return self();
        }

        public T tenderType(ECLTenderType tenderType) {
            this.tenderType = tenderType;
            return self();
        }

        public T amountAuthorized(ECLMoney amountAuthorized) {
            this.amountAuthorized = amountAuthorized;
            return self();
        }

        public T baseAmount(ECLMoney baseAmount) {
            this.baseAmount = baseAmount;
            return self();
        }

        /**
         * Derives the surcharge status from both arguments. A non-null amount gives APPLIED; a
         * null amount with no request (surchargeAmountReq null) gives NOT_APPLIED; a null amount
         * with a request, for example a requested 150, gives DECLINED.
         */
        public T surchargeAmount(Long surchargeAmountReq, ECLMoney surchargeAmount) {
            this.surchargeAmount = surchargeAmount;
            this.surchargeStatus = (surchargeAmount != null) ? ECLSurchargeStatus.APPLIED : (surchargeAmountReq == null) ?
                ECLSurchargeStatus.NOT_APPLIED : ECLSurchargeStatus.DECLINED;
            return self();
        }


        public T serviceFeeAmount(ECLMoney serviceFeeAmount) {
            this.serviceFeeAmount = serviceFeeAmount;
            return self();
        }

        public T serviceFeeTransactionId(String serviceFeeTransactionId) {
            this.serviceFeeTransactionId = serviceFeeTransactionId;
            return self();
        }

        public T serviceFeeTransactionApprovalCode(String serviceFeeTransactionApprovalCode) {
            this.serviceFeeTransactionApprovalCode = serviceFeeTransactionApprovalCode;
            return self();
        }

        public T serviceFeeTransactionDate(Date serviceFeeTransactionDate) {
            this.serviceFeeTransactionDate = serviceFeeTransactionDate;
            return self();
        }

        public T error(ECCError error) {
            this.error = error;
            return self();
        }

        public T tipAmount(ECLMoney tipAmount) {
            this.tipAmount = tipAmount;
            return self();
        }

        /**
         * Adjusts surcharge fields before build. A result that is not approved forces NOT_APPLIED
         * with no amount; a non-empty service fee transaction id then overrides that to a null
         * status and null amount, so the order of the two checks decides the final status.
         */
        public boolean validateParameters() {
            if (!ECLTransactionAuthorizationResult.isApproved(authorizationResult)) {
                surchargeStatus = ECLSurchargeStatus.NOT_APPLIED;
                surchargeAmount = null;
            }
            // a service fee transaction excludes a surcharge
            if (!ECLStringUtil.isNullOrEmpty(serviceFeeTransactionId, false)) {
                surchargeStatus = null;
                surchargeAmount = null;
            }
            return true;
        }

        public abstract ECLTransactionOutcome build();
    }

    public final static class Builder extends GenericBuilder<Builder> {

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ECLTransactionOutcome build() {
            // Runs validation first, because it rewrites the surcharge fields that the constructor
            // copies.
            return validateParameters() ? new ECLTransactionOutcome(this) : null;
        }
    }
}
