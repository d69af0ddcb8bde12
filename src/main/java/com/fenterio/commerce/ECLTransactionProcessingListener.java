/*
 * Callback contract through which transaction processing reports progress and asks the integrator
 * for decisions: device search, account type, AVS fields, card reader choice, extra charges, and
 * the final cancel, complete or fail result. Methods that take an
 * ECLTransactionProcessingCallbackListener hand that listener along with the request; the others
 * only inform. Only transactionProgress and transactionRequiresExtraChargeConfirmation have
 * bodies, both empty, so subclasses must implement every other method.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;

import java.util.EnumSet;
import java.util.List;

public abstract class ECLTransactionProcessingListener {
    /**
     * Receives the set of connection types being searched for readers.
     */
    public abstract void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes);

    public void transactionProgress(final ECLTransactionProgress progress,
            final ECLTransactionInterface transaction, final ECLTenderInterface tender) {
    }

    /**
     * Offers only the account types in availableAccountTypes; the choice goes back through
     * callbackListener.
     */
    public abstract void needsPaymentAccountTypeSelection(ECLTransactionInterface transaction,
            final ECLTenderInterface tender, EnumSet<ECLTransactionPaymentAndAccountType> availableAccountTypes,
            ECLTransactionProcessingCallbackListener callbackListener);

    public abstract void requireAvsFieldInformation(ECLTransactionInterface transaction,
            final ECLTenderInterface tender, final ECLAVSField field,
            ECLTransactionProcessingCallbackListener callbackListener);

    public abstract void shouldProvideInformation(ECLTransactionInterface transaction,
            final ECLTenderInterface tender, final ECLTransactionRequirementsInterface transactionRequirements,
            final ECLTenderRequirementsInterface tenderRequirements);

    /**
     * Passes the serial numbers of readers that could be used, so the integrator can pick one.
     */
    public abstract void shouldSetCardReaderToUse(ECLTransactionInterface transaction,
            final ECLTenderInterface tender, List<String> serialNumbers);

    /**
     * Carries the lookup outcome the decision is based on, with callbackListener for the answer.
     */
    public abstract void requireExtraChargeDecision(ECLTransactionInterface transaction,
            final ECLTenderInterface tender,
            ECLExtraChargeLookupOutcome extraChargeLookupOutcome,
            ECLTransactionProcessingCallbackListener callbackListener);

    public abstract void extraChargeLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender,
            ECLExtraChargeLookupOutcome extraChargeLookupOutcome);

    /**
     * Called when a BIN lookup has completed.
     */
    public abstract void handleBinLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender,
            ECLBinLookupResult binLookupResult);

    /**
     * Called when an extra charge needs confirmation. Does nothing by default.
     */
    public void transactionRequiresExtraChargeConfirmation(ECLTransactionInterface transaction,
            ECLTenderInterface tender, ECLExtraChargeLookupOutcome outcome,
            ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
    }

    public abstract void transactionDidCancel(ECLTransactionInterface transaction,
            final ECLTenderInterface tender);

    /**
     * The outcome passed here may be approved or not; check isApproved() on it.
     */
    public abstract void transactionDidComplete(ECLTransactionInterface transaction,
            final ECLTenderInterface tender, ECLTransactionOutcome transactionOutcome);

    /**
     * Receives a list of errors rather than one, so several failures can be reported together.
     */
    public abstract void transactionDidFail(ECLTransactionInterface transaction,
            final ECLTenderInterface tender, List<ECCError> errors);
}
