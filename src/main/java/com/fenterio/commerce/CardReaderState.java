/*
 * Defines the fallback behaviour shared by the card reader states. Each operation answers its
 * listener at once without touching the reader, so a concrete state only overrides the operations
 * it accepts. Requests that continue a transaction fail with ECLTransactionNoneInProgress; these
 * are errors, outcomes, selections, session keys and cancel. Starting a transaction and device
 * operations such as card data, PIN, MAC, forms, keys, reset and reboot fail with whatever
 * createError supplies, so each subclass picks the error code for most refusals. Pairing is the
 * one default that can reach the reader through getImpl, and only when the reader reports it can
 * pair.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLTime;

import java.util.EnumSet;
import java.util.List;

/**
 * The base class for all the card reader states.
 *
 * This class provides default 'stub' methods for all the state transitions.
 *
 * Subclasses should override the methods to implement correct state behavior.
 */
abstract class CardReaderState implements CardReaderState2 {

	/**
	 * Defaults to false; the two updating states shown override this to return true.
	 */
	@Override
	public boolean isUpdating() {
		return false;
	}

	@Override public void startTransaction(CardReader cardReader,
											StateMachineTransactionStateListener startTransactionListener,
											ECLCardReaderTransactionDetails details) {
		// Uses createError rather than a fixed code so the refusal names the reason for the
		// current state: a transaction-in-progress state reports ECLTransactionInProgress and
		// CardReaderUpdatingKeysState reports ECLCardReaderUpdating.
		startTransactionListener.failed(createError());
	}

	@Override public void transactionError(CardReader cardReader,
												 ECLCardReaderTransactionInterface transaction,
												 ECCError error,
												 StateMachineTransactionStateListener errorHandledListener2) {
		// Without an active transaction there is nothing to attach the error to, so the listener
		// is told none is in progress. The continuation defaults from here through
		// cancelTransaction use this same fixed code, whatever createError returns.
		errorHandledListener2.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void submitExtraChargeLookupOutcome(CardReader cardReader,
												 ECLCardReaderTransactionInterface transaction,
												 ECLExtraChargeLookupOutcome binLookupOutcome,
												 StateMachineTransactionStateListener binLookupOutcomeHandledListener2) {
		binLookupOutcomeHandledListener2.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void submitEmvTransactionOutcome(CardReader cardReader,
										   ECLCardReaderTransactionInterface transaction,
										   ECLEmvCardTransactionOutcome emvCardTransactionOutcome,
										   StateMachineTransactionStateListener emvOutcomeHandledListener) {
		emvOutcomeHandledListener.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void submitMagStripeTransactionOutcome(CardReader cardReader,
												 ECLCardReaderTransactionInterface transaction,
												 ECLCardTransactionOutcome magStripeCardData,
												 StateMachineTransactionStateListener magStripeOutcomeHandledListener2) {
		magStripeOutcomeHandledListener2.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void selectEmvApplication(CardReader cardReader,
											   ECLCardReaderTransactionInterface transaction,
											   ECLEmvApplication emvApplication,
											   StateMachineTransactionStateListener emvApplicationSelectionListener) {
		emvApplicationSelectionListener.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void selectPaymentType(CardReader cardReader,
											ECLCardReaderTransactionInterface transaction,
											ECLPaymentType paymentType,
											StateMachineTransactionStateListener paymentTypeSelectionListener) {
		paymentTypeSelectionListener.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void selectAccountType(CardReader cardReader,
											ECLCardReaderTransactionInterface transaction,
											ECLAccountType accountType,
											StateMachineTransactionStateListener accountTypeSelectionListener) {
		accountTypeSelectionListener.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void handleSessionKeys(
		CardReader cardReader,
		ECLCardReaderTransactionInterface transaction,
		List<ECLSessionKey> sessionKeys,
		StateMachineTransactionStateListener sessionKeysHandledListener) {
		sessionKeysHandledListener.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void cancelTransaction(CardReader cardReader,
											ECLCardReaderTransactionInterface transaction,
											StateMachineTransactionStateListener cancelTransactionListener,
											boolean cancelWithoutWaitingForResponse) {
		cancelTransactionListener.failed(
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNoneInProgress));
	}

	@Override public void transactionFailed(ECCError failureError,
										CardReaderStateMachine.TransactionFailedListener transactionFailedListener) {
		// Only signals failure on the listener; the failureError argument is not used by this
		// default.
		transactionFailedListener.failed();
	}

	@Override public boolean canCancelTransaction(CardReader cardReader,
												  ECLCardReaderTransactionInterface transactionInterface,
												  boolean cancelWithoutWaitingForResponse) {
		// Permits cancellation by default, but whether a cancel then succeeds depends on the
		// state's cancelTransaction, which in this base class fails with
		// ECLTransactionNoneInProgress.
		return true;
	}

	@Override public void completeTransaction(CardReader cardReader,
											  ECLCardReaderTransactionInterface transactionInterface,
											  ECLTransactionOutcome outcome,
											  CardReaderStateMachine.TransactionCompletedListener completedListener) {
		// Tells the caller there is no transaction to finish instead of reporting either
		// completion or failure.
		completedListener.nothingToComplete();
	}

	@Override public void confirmAuthorization(CardReader cardReader,
											   CardReaderStateMachine.TransactionAuthorizationListener authorizationListener,
											   ECLCardReaderTransactionInterface transactionInterface,
											   ECLTransactionOutcome outcome) {
		// Neither allows nor disallows; the request is ignored and the decision is left to
		// overriding states, where CardReaderTransactionStartedState disallows and
		// CardReaderWaitingAccountTypeSelectionState allows.
		authorizationListener.ignore();
	}

	@Override public void retrieveCardData(CardReader cardReader,
													 CardReaderStateMachine.RetrieveCardDataStateListener listener,
													 EnumSet<ECLCardEntryType> cardEntries) {
		// Card data, PIN, signature and amount confirmation requests all fail here with the
		// state's createError result unless a state overrides them.
		listener.failed(createError());
	}

	@Override public void cancelRetrieveCardData(CardReader cardReader,
											CardReaderStateMachine.RetrieveCardDataStateListener listener) {
		listener.failed(createError());
	}

	@Override public void retrievePin(CardReader cardReader,
									   CardReaderStateMachine.RetrievePinStateListener listener,
									   ECLMagStripeCardData swipeCardData) {
		listener.failed(createError());
	}

	@Override public void retrieveSignature(CardReader cardReader,
											 CardReaderStateMachine.RetrieveSignatureStateListener listener) {
		listener.failed(createError());
	}

	@Override public void confirmAmount(CardReader cardReader,
										 CardReaderStateMachine.ConfirmAmountStateListener listener,
										 ECLMoney amount,
										 ECLTransactionType transactionType,
										 boolean resetCardReader) {
		listener.failed(createError());
	}

	@Override public void calculateMacValue(CardReader cardReader,
											 ECLMacValueData.MacType macType,
											 ECCSensitiveData macData,
											 boolean isDataPreEncoded,
											 CardReaderStateMachine.CalculateMacValueStateListener listener){
		// MAC calculation and validation and session key loading are refused here;
		// CardReaderTransactionInProgressState forwards them to the reader during a transaction.
		listener.failed(createError());
	}

	@Override public void validateMacValue(CardReader cardReader,
											ECLMacValueData.MacType macType,
											ECCSensitiveData macData,
											boolean isDataPreEncoded,
											ECCSensitiveData originalMacValue,
											CardReaderStateMachine.ValidateMacValueStateListener listener){
		listener.failed(createError());
	}

	@Override public void loadSessionKeys(CardReader cardReader,
										   List<ECLSessionKey> sessionKeys,
										   CardReaderStateMachine.LoadSessionKeysStateListener listener) {
		listener.failed(createError());
	}

	@Override public void showForm(CardReader cardReader,
									StateMachineStateListener listener,
									ECLCardReaderInterface.Form form) {
		listener.failed(createError());
	}

	@Override public void updateKeys(CardReader cardReader,
									  CardReaderStateMachine.UpdateKeysStateListener listener,
									  List<ECLPublicKeyData> keysData, String emvKeyDate) {
		// Refused by default; CardReaderUpdatingKeysState answers inProgress instead.
		listener.failed(createError());
	}

	@Override public void refreshDeviceStatus(CardReader cardReader,
										 CardReaderStateMachine.DeviceStatusStateListener listener) {
		listener.failed(createError());
	}

	@Override public void reset(CardReader cardReader,
								 StateMachineStateListener resetListener) {
		resetListener.failed(createError());
	}

	@Override
	public void reboot(CardReader cardReader,
						StateMachineStateListener rebootListener) {
		rebootListener.failed(createError());
	}

	@Override
	public void pair(CardReader cardReader,
					  StateMachineStateListener pairingListener) {
		// Pairing is gated on the reader implementation's capability: a reader that cannot pair
		// gets the createError result straight away.
		if(!cardReader.getImpl().isCapableOfPairing()) {
			pairingListener.failed(createError());
		} else {
			// On this path the reader's own pair call receives pairingListener, so this method
			// does not notify the listener itself.
			cardReader.getImpl().pair(pairingListener);
		}
	}

	@Override public void setDailyRebootTime(CardReader cardReader,
										ECLTime time,
										StateMachineStateListener setReaderTimeListener) {
		setReaderTimeListener.failed(createError());
	}

	/**
	 * Supplies the error behind every createError-based refusal above; the implementations shown
	 * each return a new ECLCommerceError carrying the code that explains why this state rejects
	 * the request.
	 */
	protected abstract ECCError createError();

}
