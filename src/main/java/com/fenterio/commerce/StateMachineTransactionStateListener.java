/*
 * Declares, with no fields and no shared code, the callbacks of one card reader transaction:
 * requests for keys or a choice (session keys, EMV application, payment and account type), card
 * data as it is read, signature and gratuity steps, and the end of the transaction as completion
 * or one of two failure calls.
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
 * A StateMachineStateListener for card reader transactions: besides the operation events it
 * receives what the reader asks for and provides during the transaction, and how it ends.
 */
abstract class StateMachineTransactionStateListener extends StateMachineStateListener {

    /**
     * Storage of the error is left to subclasses; setError and getError are the only accessors
     * this type declares.
     */
    public abstract void setError(ECCError error);

    public abstract ECCError getError();

    public abstract void transactionStarted(ECLCardReaderTransactionInterface transaction);

    /**
     * The session key types come as an EnumSet, so each type appears at most once.
     */
    public abstract void needsConfigurationSessionKeys(ECLCardReaderTransactionInterface transaction, EnumSet<ECLSessionKeyType> sessionKeyTypes);

    /**
     * Applications come as a list, which keeps their order, unlike the EnumSets of the other
     * selection callbacks.
     */
    public abstract void needsApplicationSelection(ECLCardReaderTransactionInterface transaction, List<ECLEmvApplication> emvApplications);

    public abstract void needsPaymentTypeSelection(ECLCardReaderTransactionInterface transaction, EnumSet<ECLPaymentType> paymentTypes);

    public abstract void needsAccountTypeSelection(ECLCardReaderTransactionInterface transaction, EnumSet<ECLAccountType> accountTypes);

    public abstract void providedExtraChargeLookupData(ECLCardReaderTransactionInterface transaction, ECLExtraChargeLookupData extraChargeLookupData);

    public abstract void providedMagStripeCardData(ECLCardReaderTransactionInterface transaction, ECLMagStripeCardData cardData);

    public abstract void providedEMVCardData(ECLCardReaderTransactionInterface transaction, ECLEmvCardData cardData);

    /**
     * Apart from the language change, the only callback here that does not get the transaction as
     * an argument.
     */
    public abstract void handlingEmvTransactionOutcome();

    public abstract void providedAuthorizationConfirmation(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome);

    public abstract void signatureRequired(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLSignatureRequestReason signatureRequestReason);

    public abstract void signatureProvided(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLSignatureData signatureData);

    public abstract void gratuityAmountProvided(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome, ECLMoney gratuityAmount);

    public abstract void transactionCompleted(ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome);

    /**
     * Takes the same arguments as transactionFailed, so an implementation tells the two failure
     * paths apart only by which method is called.
     */
    public abstract void transactionFailedFromExternal(ECLCardReaderTransactionInterface transaction, ECCError error);

    /**
     * The flag tells whether the cancel goes ahead without waiting for the pending EMV response.
     */
    public abstract void cancelWhileWaitingForEmvResponse(ECLCardReaderTransactionInterface transaction, boolean cancelWithoutWaitingForResponse);

    public abstract void cardReaderLanguageChanged(ECLLanguageInformation language);

    public abstract void transactionFailed(ECLCardReaderTransactionInterface transaction, ECCError error);
}
