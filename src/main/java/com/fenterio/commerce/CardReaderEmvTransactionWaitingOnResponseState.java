/*
 * Handles transaction events while an EMV transaction waits for its outcome response. Outcomes,
 * application selections and errors are passed to the reader implementation from
 * cardReader.getImpl(). Continuations that do not belong to an EMV flow become
 * ECLTransactionIncorrectContinuation errors on the EMV outcome-error path. Cancellation goes
 * through the implementation first and then the listener, and it is only offered when the
 * transaction details allow reversal. CardReaderErrorWhileEmvTransactionWaitingOnResponseState
 * extends this class and replaces only the outcome submission.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

class CardReaderEmvTransactionWaitingOnResponseState extends CardReaderTransactionInProgressState {
    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        listener.disconnectAfterEmvResponse();
    }

    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECCError error, StateMachineTransactionStateListener listener) {
        // The listener hears handlingEmvTransactionOutcome before any handler runs, which is the
        // same order used for a submitted outcome.
        listener.handlingEmvTransactionOutcome();
        CardReaderTransaction tx = (CardReaderTransaction)transaction;
        // Only an ECLCommerceError with code ECLTransportCommunicationFailure goes to the
        // transport handler. Any other code, and any ECCError that is not an ECLCommerceError,
        // goes to the outcome-error handler.
        if (error instanceof ECLCommerceError) {
            if (((ECLCommerceError) error).getCode() == ECLCommerceError.Codes.ECLTransportCommunicationFailure) {
                cardReader.getImpl().handleEmvTransactionTransportCommunicationError(listener, tx, error);
            }
            else {
                cardReader.getImpl().handleEmvTransactionOutcomeError(listener, tx, error);
            }
        }
        else {
            cardReader.getImpl().handleEmvTransactionOutcomeError(listener, tx, error);
        }
    }

    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, StateMachineTransactionStateListener listener) {
        listener.handlingEmvTransactionOutcome();
        cardReader.getImpl().handleEmvTransactionOutcome(listener, (CardReaderTransaction)transaction, emvCardTransactionOutcome);
    }

    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLCardTransactionOutcome outcome, StateMachineTransactionStateListener listener) {
        // A magnetic-stripe outcome is not a valid answer here, so it is reported as an
        // incorrect-continuation error. Unlike in transactionError, the listener is not first told
        // that an outcome is being handled.
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleEmvTransactionOutcomeError(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void selectEmvApplication(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvApplication application, StateMachineTransactionStateListener listener)  {
        // Application selection is still accepted in this state and is forwarded unchanged.
        cardReader.getImpl().handleEmvApplicationSelection(listener, (CardReaderTransaction)transaction, application);
    }

    @Override
    public void selectPaymentType(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLPaymentType paymentType, StateMachineTransactionStateListener listener) {
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleEmvTransactionOutcomeError(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void selectAccountType(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLAccountType accountType, StateMachineTransactionStateListener listener) {
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleEmvTransactionOutcomeError(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void handleSessionKeys(CardReader cardReader, ECLCardReaderTransactionInterface transaction, List<ECLSessionKey> sessionKeys, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void cancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transaction, StateMachineTransactionStateListener listener, boolean cancelWithoutWaitingForResponse) {
        // The implementation cancels first and the listener is told afterwards, and both receive
        // the same cancelWithoutWaitingForResponse flag.
        cardReader.getImpl().cancelTransactionWaitingOnEmvOutcome(listener, (CardReaderTransaction)transaction, cancelWithoutWaitingForResponse);
        listener.cancelWhileWaitingForEmvResponse(transaction, cancelWithoutWaitingForResponse);
    }

    @Override
    public boolean canCancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transaction, boolean cancelWithoutWaitingForResponse) {
        // Whether cancelling is possible depends only on the reversal permission in the
        // transaction details; the reader and the flag are not consulted.
        return transaction.getDetails().isReverseAllowed();
    }

    @Override
    public void transactionFailed(ECCError status, CardReaderStateMachine.TransactionFailedListener listener) {
        // A failure is reported as still waiting for the EMV response rather than as failed.
        listener.waitingForEmvResponse();
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener listener) {
        listener.completed();
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener listener, ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome) {
        // Confirming authorization is refused while the outcome is still outstanding.
        listener.disallow();
    }

}
