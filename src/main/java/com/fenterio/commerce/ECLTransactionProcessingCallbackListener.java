package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;

/**
 * Handed to the app with a request for a decision during processing; the app answers through the
 * method that matches the request.
 */
public interface ECLTransactionProcessingCallbackListener {
    /**
     * Answer to needsPaymentAccountTypeSelection.
     */
    void setTransactionPaymentAndAccountInfo(ECLTransactionInterface transaction, ECLTenderInterface tender,
            ECLTransactionPaymentAndAccountType paymentAndAccountType);

    /**
     * Answer to requireAvsFieldInformation.
     */
    void setAvsFieldContent(ECLTransactionInterface transaction, ECLTenderInterface tender,
            ECLAVSField field, String value);

    /**
     * Answer to requireExtraChargeDecision.
     */
    void setExtraChargeDecision(ECLTransactionInterface transaction, ECLTenderInterface tender,
            ECLExtraChargeLookupOutcome extraChargeLookupOutcome, ECLExtraChargeDecision decision);
}
