/*
 * Passes every transaction processing callback straight to the wrapped listener, on the calling
 * thread and before returning, with the same arguments. Unlike
 * TransactionProcessingListenerDispatcher, it does not log, does not post through a dispatcher,
 * and does not convert the error list in transactionDidFail. Any exception thrown by the wrapped
 * listener therefore reaches the caller directly.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;

import java.util.EnumSet;
import java.util.List;

/**
 * Extends the same listener base as the dispatcher, so either can be used wherever an
 * ECLTransactionProcessingListener is expected.
 */
class TransactionProcessingListenerForwarder extends ECLTransactionProcessingListener {

	/**
	 * The only state; every override delegates to it. It is assigned once, in the constructor.
	 */
	private ECLTransactionProcessingListener listener;

	/**
	 * The listener is stored as given; nothing here checks it.
	 */
	TransactionProcessingListenerForwarder(ECLTransactionProcessingListener _listener) {
		listener = _listener;
	}

	@Override
	public void extraChargeLookupComplete(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
		listener.extraChargeLookupComplete(transaction,tender,extraChargeLookupOutcome);
	}

	@Override
	public void needsPaymentAccountTypeSelection(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final EnumSet<ECLTransactionPaymentAndAccountType> paymentAndAccountTypes, final ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		listener.needsPaymentAccountTypeSelection(transaction,tender,paymentAndAccountTypes,transactionProcessingCallbackListener);
	}

	@Override
	public void uponSearchingDevices(final EnumSet<ECLConnectionType> connectionTypes) {
		listener.uponSearchingDevices(connectionTypes);
	}

	@Override
	public void transactionDidComplete(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final ECLTransactionOutcome outcome) {
		// Completion, cancel and failure are forwarded synchronously, so the wrapped listener has
		// finished handling each of them by the time this method returns.
		listener.transactionDidComplete(transaction,tender,outcome);
	}

	@Override
	public void transactionDidCancel(final ECLTransactionInterface transaction, final ECLTenderInterface tender) {
		listener.transactionDidCancel(transaction, tender);
	}

	@Override
	public void transactionDidFail(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final List<ECCError> errors) {
		// The caller's own list is passed on, without the invalid card number to invalid token
		// conversion that the dispatcher applies.
		listener.transactionDidFail(transaction, tender, errors);
	}

	@Override
	public void transactionRequiresExtraChargeConfirmation(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final ECLExtraChargeLookupOutcome binLookupOutcome, final ECLTransactionProcessingCallbackListener surchargeDecisionListener) {
		// Callback listener objects are handed on unchanged, so the wrapped listener gets the same
		// object the caller supplied.
		listener.transactionRequiresExtraChargeConfirmation(transaction,tender,binLookupOutcome,surchargeDecisionListener);
	}

	@Override
	public void shouldProvideInformation(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final ECLTransactionRequirementsInterface transactionRequires,
			final ECLTenderRequirementsInterface tenderRequires) {
		listener.shouldProvideInformation(transaction,tender,transactionRequires,tenderRequires);
	}

	@Override
	public void shouldSetCardReaderToUse(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final List<String> cardReadersReadyForUse) {
		listener.shouldSetCardReaderToUse(transaction,tender,cardReadersReadyForUse);
	}

	@Override
	public void requireExtraChargeDecision(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final ECLExtraChargeLookupOutcome binLookupOutcome, final ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		listener.requireExtraChargeDecision(transaction,tender,binLookupOutcome,transactionProcessingCallbackListener);
	}

	@Override
	public void transactionProgress(final ECLTransactionProgress progress, final ECLTransactionInterface transaction, final ECLTenderInterface tender) {
		// Forwarded like every other callback, keeping the argument order progress, transaction,
		// tender.
		listener.transactionProgress(progress, transaction, tender);
	}

	@Override
	public void requireAvsFieldInformation(final ECLTransactionInterface readerTransaction, final ECLTenderInterface tenderInterface, final ECLAVSField eclAvsField,
			final ECLTransactionProcessingCallbackListener eclTransactionProcessingCallbackListener) {
		listener.requireAvsFieldInformation(readerTransaction,tenderInterface,eclAvsField,eclTransactionProcessingCallbackListener);
	}

	@Override
	public void handleBinLookupComplete(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final ECLBinLookupResult binLookupResult) {
		listener.handleBinLookupComplete(transaction,tender,binLookupResult);
	}

}
