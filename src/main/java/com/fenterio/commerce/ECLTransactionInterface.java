package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLLanguageInformation;

/**
 * A transaction created by the transaction processor and passed back to it for processing.
 */
public interface ECLTransactionInterface extends ECLTransactionRequirementsInterface {

    ECLTransactionType getType();

    boolean isCreatedByExtension();

    boolean requireCardReaderByDefault();

    boolean canCancel();

    ECLValidationErrors validate();

    ECLCurrencyCode getCurrencyCode();

    ECLLanguageInformation getLanguageInformation();

    String getInvoiceNumber();

    void setInvoiceNumber(String invoiceNumber);

    void setAttribute(String name, String value);

    void setAttribute(String name, ECCSensitiveData value);

    ECLExtraChargeInfo getExtraChargeInfo();

    ECLExtraChargeDecision getExtraChargeDecision();

    boolean isExtraChargeDecisionMade();

    void setExtraChargeDecision(ECLExtraChargeDecision decision, ECLExtraChargeLookupOutcome extraChargeLookupOutcome);

    boolean isWaitForExtraChargeDecision();

    void setWaitForExtraChargeDecision(boolean waitForDecision);

    String getTransactionLaneNumber();

    void setTransactionLaneNumber(String transactionLaneNumber);

    /**
     * @return null when receipts are supported for this transaction, else the reason they are not
     */
    ECLCommerceError checkReceiptSupport();
}
