/*
 * Handles a transaction that has been accepted but not yet started on the card reader.
 * Continuations that assume the card has been read are turned into an
 * ECLTransactionIncorrectContinuation error: EMV or mag-stripe outcomes and application, payment
 * or account type selections. That error goes with the listener to the reader implementation's
 * handleErrorBeforeInteraction, the same path a reported transaction error takes. Cancellation
 * goes to the reader's cancel for a transaction still waiting to start, completion and failure are
 * reported straight back, and authorization is refused. Each transaction interface is cast to
 * CardReaderTransaction, so any other implementation fails with ClassCastException.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

/**
 * This is the state of a transaction that is in-progress but not yet started on the card reader.
 */
class CardReaderTransactionStartedState extends CardReaderTransactionInProgressState {
	@Override
	public void transactionError(CardReader cardReader,
									   ECLCardReaderTransactionInterface transaction,
									   ECCError error,
									   StateMachineTransactionStateListener listener) {
		// The caller's error is passed through unchanged; this is the only method here that keeps
		// the original cause rather than substituting IncorrectContinuation.
		cardReader.getImpl().handleErrorBeforeInteraction(
			listener, (CardReaderTransaction)transaction, error);

	}

	@Override public void submitEmvTransactionOutcome(CardReader cardReader,
										   ECLCardReaderTransactionInterface transactionInterface,
										   ECLEmvCardTransactionOutcome emvCardTransactionOutcome,
										   StateMachineTransactionStateListener continueListener) {
		// An outcome cannot precede the reader starting, so it is handled as an error before
		// interaction and the supplied outcome data itself is dropped.
		cardReader.getImpl().handleErrorBeforeInteraction(
			continueListener,
			(CardReaderTransaction)transactionInterface,
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
	}

	@Override public void submitMagStripeTransactionOutcome(CardReader cardReader,
												 ECLCardReaderTransactionInterface transactionInterface,
												 ECLCardTransactionOutcome magStripeCardData,
												 StateMachineTransactionStateListener continueListener) {
		cardReader.getImpl().handleErrorBeforeInteraction(
			continueListener,
			(CardReaderTransaction)transactionInterface,
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
	}

	@Override public void selectEmvApplication(CardReader cardReader,
											   ECLCardReaderTransactionInterface transactionInterface,
											   ECLEmvApplication emvApplication,
											   StateMachineTransactionStateListener continueListener) {
		// Selections are premature at this point too and end on the same error path as the
		// outcomes above.
		cardReader.getImpl().handleErrorBeforeInteraction(
			continueListener,
			(CardReaderTransaction)transactionInterface,
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
	}

	@Override public void selectPaymentType(CardReader cardReader,
											ECLCardReaderTransactionInterface transactionInterface,
											ECLPaymentType paymentType,
											StateMachineTransactionStateListener continueListener) {
		cardReader.getImpl().handleErrorBeforeInteraction(
			continueListener,
			(CardReaderTransaction)transactionInterface,
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
	}

	@Override public void selectAccountType(CardReader cardReader,
											ECLCardReaderTransactionInterface transactionInterface,
											ECLAccountType accountType,
											StateMachineTransactionStateListener continueListener) {
		cardReader.getImpl().handleErrorBeforeInteraction(
			continueListener,
			(CardReaderTransaction)transactionInterface,
			new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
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
		// cancelWithoutWaitingForResponse is not consulted; the listener and transaction go to the
		// reader's cancel for a transaction that has not yet started.
		cardReader.getImpl().cancelTransactionWaitingForStartOnCardReader(
			cancelTransactionListener, (CardReaderTransaction)transaction);
	}

	@Override public void transactionFailed(ECCError error,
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

	/**
	 * The base class ignores authorization and CardReaderWaitingAccountTypeSelectionState allows
	 * it, so this state is where authorization gets an explicit refusal.
	 */
	@Override public void confirmAuthorization(CardReader cardReader,
											   CardReaderStateMachine.TransactionAuthorizationListener authorizationListener,
											   ECLCardReaderTransactionInterface transactionInterface,
											   ECLTransactionOutcome outcome) {
		// authorization is not allowed in this state
		authorizationListener.disallow();
	}

}
