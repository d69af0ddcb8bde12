/*
 * No-op transaction processing listener: every overridden callback has an empty body, so each
 * event, from extra-charge lookup to completion, cancellation and failure, is dropped.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;

import java.util.EnumSet;
import java.util.List;

public class TransactionProcessingListenerDefaultImplementation extends ECLTransactionProcessingListener {
    @Override
    public void extraChargeLookupComplete(
            ECLTransactionInterface transaction, ECLTenderInterface tender,
            ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {

    }

    /**
     * The callback listener passed in is never called, so a flow waiting for a payment or account
     * type choice gets no answer from this class.
     */
    @Override
    public void needsPaymentAccountTypeSelection(
            ECLTransactionInterface transaction, ECLTenderInterface tender,
            EnumSet<ECLTransactionPaymentAndAccountType> paymentAndAccountTypes,
            ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {

    }

    @Override
    public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {

    }

    /**
     * Completion, cancellation and failure outcomes are discarded, with nothing recorded or
     * logged.
     */
    @Override
    public void transactionDidComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome transactionOutcome) {

    }

    @Override
    public void transactionDidCancel(ECLTransactionInterface transaction, ECLTenderInterface tender) {

    }

    @Override
    public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> errors) {

    }

    @Override
    public void shouldProvideInformation(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionRequirementsInterface transactionRequires, ECLTenderRequirementsInterface tenderRequires) {

    }

    @Override
    public void shouldSetCardReaderToUse(ECLTransactionInterface transaction, ECLTenderInterface tender, List<String> cardReadersReadyForUse) {

    }

    /**
     * As with account type selection, no extra-charge decision is sent back through the callback
     * listener.
     */
    @Override
    public void requireExtraChargeDecision(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome binLookupOutcome, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {

    }

    /**
     * The requested AVS field is neither supplied nor declined through the callback listener.
     */
    @Override
    public void requireAvsFieldInformation(ECLTransactionInterface readerTransaction, ECLTenderInterface tenderInterface, ECLAVSField eclAvsField, ECLTransactionProcessingCallbackListener eclTransactionProcessingCallbackListener) {

    }

    /**
     * The BIN lookup result is ignored.
     */
    @Override
    public void handleBinLookupComplete(ECLTransactionInterface eclTransactionInterface, ECLTenderInterface tender, ECLBinLookupResult eclBinLookupResult) {

    }
}
