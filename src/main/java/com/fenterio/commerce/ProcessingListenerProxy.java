/*
 * The three completion callbacks (complete, cancel, fail) first put the Transaction into its final
 * state and switch the TransactionProcessor back to its default strategy, then forward the call.
 * TransactionExecutor.startTransaction sets the alternate strategy and creates this proxy, so each
 * completion undoes that setup. Every other callback is forwarded to the wrapped listener
 * unchanged and leaves the processor alone.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;

import java.util.EnumSet;
import java.util.List;

/**
 * This class is a decorator for a transaction processing listener,
 * allowing various callbacks to occur before the "decorated" listener is called.
 *
 * <p>Currently the only callbacks being controlled are those which indicate completion of the transaction.</p>
 *
 */
class ProcessingListenerProxy extends ECLTransactionProcessingListener {

    /**
     * The decorated listener; extraChargeLookupComplete and needsPaymentAccountTypeSelection skip
     * forwarding when it is null.
     */
    private ECLTransactionProcessingListener listener;
    /**
     * Used only to reset the strategy to default when the transaction ends.
     */
    private TransactionProcessor transactionProcessor;

    ProcessingListenerProxy(ECLTransactionProcessingListener listener, TransactionProcessor transactionProcessor) {

        this.listener = listener;
        this.transactionProcessor = transactionProcessor;
    }

    /**
     * Runs before the listener is told, so the listener already observes the final state and the
     * default strategy.
     */
    private void releaseTransaction(Transaction transaction) {
        transaction.useFinalState();
        transactionProcessor.useDefaultStrategy();
    }

    @Override
    public void extraChargeLookupComplete(ECLTransactionInterface transaction,
                                    ECLTenderInterface tender,
                                    ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
        // No release happens here because this is not a completion event, and forwarding is
        // skipped when no listener was given.
        if (null != listener) {
            listener.extraChargeLookupComplete(transaction, tender, extraChargeLookupOutcome);
        }
    }

    @Override
    public void needsPaymentAccountTypeSelection( ECLTransactionInterface transaction,
                                                  ECLTenderInterface tender,
                                                  EnumSet<ECLTransactionPaymentAndAccountType> paymentAndAccountTypes,
                                                  ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
        if (null != listener) {
            listener.needsPaymentAccountTypeSelection(transaction, tender, paymentAndAccountTypes, transactionProcessingCallbackListener);
        }
    }

    @Override
    public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
        listener.uponSearchingDevices(connectionTypes);
    }

    @Override
    public void transactionDidComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome outcome) {
        // The cast needs the Transaction implementation; any other ECLTransactionInterface throws
        // ClassCastException before the listener is reached.
        Transaction transactionImpl = (Transaction) transaction;
        releaseTransaction(transactionImpl);
        listener.transactionDidComplete(transaction, tender, outcome);
    }

    @Override
    public void transactionDidCancel(ECLTransactionInterface transaction, ECLTenderInterface tender) {
        Transaction transactionImpl = (Transaction) transaction;
        releaseTransaction(transactionImpl);
        listener.transactionDidCancel(transaction, tender);
    }

    @Override
    public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> error) {
        // This follows the same release-then-forward order, and TransactionExecutor routes
        // validation failures through here as well.
        Transaction transactionImpl = (Transaction) transaction;
        releaseTransaction(transactionImpl);
        listener.transactionDidFail(transaction, tender, error);
    }

    @Override
    public void transactionRequiresExtraChargeConfirmation(ECLTransactionInterface transaction,
                                                           ECLTenderInterface tender,
                                                           ECLExtraChargeLookupOutcome binLookupOutcome,
                                                           ECLTransactionProcessingCallbackListener surchargeDecisionListener) {
        // Mid-transaction callbacks such as this one leave the processor's strategy untouched
        // while the transaction is still running.
        listener.transactionRequiresExtraChargeConfirmation(transaction, tender, binLookupOutcome, surchargeDecisionListener);
    }

    @Override
    public void shouldProvideInformation(ECLTransactionInterface transaction,
                                         ECLTenderInterface tender,
                                         ECLTransactionRequirementsInterface transactionRequires,
                                         ECLTenderRequirementsInterface tenderRequires) {
        listener.shouldProvideInformation(transaction, tender, transactionRequires, tenderRequires);
    }

    @Override
    public void shouldSetCardReaderToUse(ECLTransactionInterface transaction, ECLTenderInterface tender, List<String> cardReadersReadyForUse) {
        listener.shouldSetCardReaderToUse(transaction, tender, cardReadersReadyForUse);
    }

    @Override
    public void requireExtraChargeDecision(ECLTransactionInterface transaction,
                                           ECLTenderInterface tender,
                                           ECLExtraChargeLookupOutcome binLookupOutcome,
                                           ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
        listener.requireExtraChargeDecision(transaction, tender, binLookupOutcome, transactionProcessingCallbackListener);
    }

    @Override
    public void transactionProgress(ECLTransactionProgress progress,
                                    ECLTransactionInterface transaction,
                                    ECLTenderInterface tender) {
        listener.transactionProgress(progress, transaction, tender);
    }

    @Override
    public void requireAvsFieldInformation(ECLTransactionInterface readerTransaction, ECLTenderInterface tenderInterface, ECLAVSField eclAvsField, ECLTransactionProcessingCallbackListener eclTransactionProcessingCallbackListener) {
        listener.requireAvsFieldInformation(readerTransaction, tenderInterface, eclAvsField, eclTransactionProcessingCallbackListener);
    }

    @Override
    public void handleBinLookupComplete(ECLTransactionInterface transaction,
                                        ECLTenderInterface tender,
                                        ECLBinLookupResult binLookupResult) {
        listener.handleBinLookupComplete(transaction, tender, binLookupResult);
    }
}
