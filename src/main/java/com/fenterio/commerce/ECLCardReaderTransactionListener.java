/*
 * Callbacks for one card reader transaction started with ECLCardReaderInterface.startTransaction.
 * cardReaderTransactionStarted hands out the ECLCardReaderTransactionInterface that later
 * callbacks name, and the reader's ...ForTransaction methods take it back. The request callbacks
 * list choices or needs, and the caller replies through the reader's matching method. The
 * completed and error callbacks report the result as an ECLTransactionOutcome or an ECCError.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLSessionKeyType;

import java.util.EnumSet;
import java.util.List;

/**
 * Receives the events of a transaction running on a card reader: card data, the selections and
 * data the reader needs, signature, gratuity, and the end of the transaction.
 */
public interface ECLCardReaderTransactionListener {
    void cardReaderTransactionStarted(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction);

    /**
     * Swipe data here is ECLMagStripeCardData, the type that ECLCardReaderInterface.retrievePin
     * takes, not the ECLMagStripeOnlyData that retrieveCardData delivers.
     */
    void cardReaderProvidedSwipeData(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECLMagStripeCardData swipeData);

    void cardReaderProvidedEmvData(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECLEmvCardData cardData);

    /**
     * The signature, gratuity and completion callbacks carry an ECLTransactionOutcome alongside
     * their data.
     */
    void cardReaderSignatureRequired(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECLTransactionOutcome outcome, ECLSignatureRequestReason signatureRequestReason);

    void cardReaderSignatureProvided(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECLTransactionOutcome outcome, ECLSignatureData signatureData);

    void cardReaderGratuityAmountProvided(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECLTransactionOutcome outcome, ECLMoney gratuityAmount);

    /**
     * Answered with ECLCardReaderInterface.applicationSelectedForTransaction, which takes a single
     * ECLEmvApplication.
     */
    void cardReaderNeedsApplicationSelection(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            List<ECLEmvApplication> applications);

    /**
     * Answered with paymentTypeSelectedForTransaction, which takes a single ECLPaymentType.
     */
    void cardReaderNeedsPaymentTypeSelection(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            EnumSet<ECLPaymentType> paymentTypes);

    /**
     * Answered with accountTypeSelectedForTransaction. ECLAccountTypeSelectionRequirement holds
     * the same kind of set.
     */
    void cardReaderNeedsAccountTypeSelection(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            EnumSet<ECLAccountType> accountTypes);

    /**
     * Answered with receivedExtraChargeLookupOutcomeForTransaction.
     */
    void cardReaderNeedsExtraChargeLookup(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECLExtraChargeLookupData extraChargeLookupData);

    /**
     * Keys of these types can be fetched with ECLAccountInterface.retrieveAccountSessionKeys and
     * handed back through retrievedAccountSessionKeysForTransaction.
     */
    void cardReaderConfigurationNeedsSessionKeys(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            EnumSet<ECLSessionKeyType> sessionKeyTypes);

    /**
     * Like cardReaderProgress, it takes no transaction argument.
     */
    void cardReaderLanguageChanged(ECLCardReaderInterface cardReader, ECLLanguageInformation language);

    void cardReaderTransactionCompleted(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECLTransactionOutcome outcome);

    void cardReaderTransactionError(ECLCardReaderInterface cardReader, ECLCardReaderTransactionInterface transaction,
            ECCError error);

    void cardReaderProgress(ECLCardReaderInterface cardReader, ECLTransactionProgress progress);
}
