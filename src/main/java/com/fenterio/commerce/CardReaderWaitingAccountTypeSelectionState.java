/*
 * Handles the step of a transaction where the reader waits for an account type. Only
 * selectAccountType moves it forward, passing the choice to the reader implementation's
 * handleAccountTypeSelection. Outcomes submitted now become ECLTransactionIncorrectContinuation
 * errors, and these go through handleEmvApplicationSelectionError together with reported
 * transaction errors. Application and payment type selections and session keys are ignored, and
 * cancellation goes to cancelEmvApplicationSelection. Completion, failure and authorization are
 * answered directly, with authorization allowed.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

/**
 * This is the state of the card reader while waiting for the account type to be selected.
 */
class CardReaderWaitingAccountTypeSelectionState extends CardReaderTransactionInProgressState {

	@Override public void transactionError(CardReader cardReader,
												 ECLCardReaderTransactionInterface transaction,
												 ECCError error,
												 StateMachineTransactionStateListener listener) {
		// The cast fails with ClassCastException for any other ECLCardReaderTransactionInterface
		// implementation; the reader methods take the concrete type.
		CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)transaction;
		cardReader.getImpl().handleEmvApplicationSelectionError(listener, cardReaderTransaction, error);
	}

	@Override public void submitEmvTransactionOutcome(CardReader cardReader,
										   ECLCardReaderTransactionInterface transaction,
										   ECLEmvCardTransactionOutcome emvCardTransactionOutcome,
										   StateMachineTransactionStateListener emvOutcomeHandledListener) {
		CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)transaction;
		// The outcome data is discarded, so only the out-of-order continuation is reported to the
		// reader.
		cardReader.getImpl().handleEmvApplicationSelectionError(
			emvOutcomeHandledListener,
			cardReaderTransaction,
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
	}

	@Override public void submitMagStripeTransactionOutcome(CardReader cardReader,
												 ECLCardReaderTransactionInterface transaction,
												 ECLCardTransactionOutcome magStripeCardData,
												 StateMachineTransactionStateListener magStripeOutcomeHandledListener) {
		CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)transaction;
		cardReader.getImpl().handleEmvApplicationSelectionError(
			magStripeOutcomeHandledListener,
			cardReaderTransaction,
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
	}

	@Override public void selectEmvApplication(CardReader cardReader,
											   ECLCardReaderTransactionInterface transaction,
											   ECLEmvApplication emvApplication,
											   StateMachineTransactionStateListener emvApplicationSelectionListener) {
		// ignored while waiting for the account type selection
	}

	@Override public void selectPaymentType(CardReader cardReader,
											ECLCardReaderTransactionInterface transaction,
											ECLPaymentType paymentType,
											StateMachineTransactionStateListener paymentTypeSelectionListener) {
		// ignored while waiting for the account type selection
	}

	@Override public void selectAccountType(CardReader cardReader,
											ECLCardReaderTransactionInterface transaction,
											ECLAccountType accountType,
											StateMachineTransactionStateListener accountTypeSelectionListener) {
		CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)transaction;
		// The reader implementation receives the listener, so any answer to this selection comes
		// from it rather than from this state.
		cardReader.getImpl().handleAccountTypeSelection(accountTypeSelectionListener, cardReaderTransaction, accountType);
	}

	@Override public void handleSessionKeys(CardReader cardReader,
											ECLCardReaderTransactionInterface transaction,
											List<ECLSessionKey> sessionKeys,
											StateMachineTransactionStateListener sessionKeysHandledListener) {
		// session keys are ignored in this state
	}

	@Override public void cancelTransaction(CardReader cardReader,
											ECLCardReaderTransactionInterface transaction,
											StateMachineTransactionStateListener cancelTransactionListener,
											boolean cancelWithoutWaitingForResponse) {
		// Cancellation reuses the EMV application selection cancel, and
		// cancelWithoutWaitingForResponse is not passed on.
		cardReader.getImpl().cancelEmvApplicationSelection(
			cancelTransactionListener, (CardReaderTransaction)transaction);
	}

	@Override public void transactionFailed(ECCError failureError,
										CardReaderStateMachine.TransactionFailedListener transactionFailedListener) {
		// the failure is reported directly
		transactionFailedListener.failed();
	}

	@Override public void completeTransaction(CardReader cardReader,
											  ECLCardReaderTransactionInterface transactionInterface,
											  ECLTransactionOutcome outcome,
											  CardReaderStateMachine.TransactionCompletedListener completedListener) {
		// the completion is reported directly
		completedListener.completed();
	}

	@Override public void confirmAuthorization(CardReader cardReader,
											   CardReaderStateMachine.TransactionAuthorizationListener authorizationListener,
											   ECLCardReaderTransactionInterface transactionInterface,
											   ECLTransactionOutcome outcome) {
		// Authorization is allowed here, whereas CardReaderTransactionStartedState disallows it
		// and the base class ignores the request.
		authorizationListener.allow();
	}

}
