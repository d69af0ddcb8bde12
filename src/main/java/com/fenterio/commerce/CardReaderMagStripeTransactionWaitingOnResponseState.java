/*
 * Handles a mag-stripe transaction while it waits for the outcome the caller must submit. Each
 * transaction callback casts the interface to CardReaderTransaction and routes to
 * cardReader.getImpl(). A submitted mag-stripe outcome goes to handleMagStripeTransactionOutcome.
 * Reader errors, EMV outcomes and application, payment-type or account-type selections all go to
 * handleMagStripeTransactionOutcomeError. Cancellation and disconnect take mag-stripe-specific
 * paths, while completion, failure and authorization are acknowledged without impl calls.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

/**
 * Extends CardReaderTransactionInProgressState, so any transaction call not overridden here keeps
 * that state's handling.
 */
class CardReaderMagStripeTransactionWaitingOnResponseState extends CardReaderTransactionInProgressState {

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        // The listener gets the mag-stripe-specific disconnect callback instead of the plain
        // disconnected() that the other states use.
        listener.disconnectAfterMagStripeResponse();
    }

    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECCError error, StateMachineTransactionStateListener listener) {
        // The cast throws ClassCastException if any other ECLCardReaderTransactionInterface
        // implementation arrives; every transaction override in this class relies on the same
        // cast.
        CardReaderTransaction transaction = (CardReaderTransaction)transactionInterface;
        cardReader.getImpl().handleMagStripeTransactionOutcomeError(listener, transaction, error);
    }

    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLEmvCardTransactionOutcome outcome, StateMachineTransactionStateListener listener) {
        CardReaderTransaction transaction = (CardReaderTransaction)transactionInterface;
        // An EMV outcome is the wrong continuation for a mag-stripe transaction. It is reported as
        // ECLTransactionIncorrectContinuation through the same error path as a reader error, and
        // the outcome itself is discarded.
        ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleMagStripeTransactionOutcomeError(listener, transaction, error);
    }

    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLCardTransactionOutcome outcome, StateMachineTransactionStateListener listener) {
        CardReaderTransaction transaction = (CardReaderTransaction)transactionInterface;
        // This is the only continuation accepted here; the outcome and the transaction go to the
        // impl together with the listener.
        cardReader.getImpl().handleMagStripeTransactionOutcome(listener, transaction, outcome);
    }

    @Override
    public void selectEmvApplication(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLEmvApplication emvApplication, StateMachineTransactionStateListener listener) {
        CardReaderTransaction transaction = (CardReaderTransaction)transactionInterface;
        // Application selection is rejected the same way as an EMV outcome: a fresh
        // ECLTransactionIncorrectContinuation goes to the mag-stripe error handler.
        ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleMagStripeTransactionOutcomeError(listener, transaction, error);
    }

    @Override
    public void selectPaymentType(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLPaymentType paymentType, StateMachineTransactionStateListener listener) {
        CardReaderTransaction transaction = (CardReaderTransaction)transactionInterface;
        // Payment-type and account-type selections also fail with
        // ECLTransactionIncorrectContinuation, each building its own error object.
        ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleMagStripeTransactionOutcomeError(listener, transaction, error);
    }

    @Override
    public void selectAccountType(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLAccountType accountType, StateMachineTransactionStateListener listener) {
        CardReaderTransaction transaction = (CardReaderTransaction)transactionInterface;
        ECCError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleMagStripeTransactionOutcomeError(listener, transaction, error);
    }

    /**
     * Session keys arriving now are dropped, and the listener gets no callback at all.
     */
    @Override
    public void handleSessionKeys(CardReader cardReader, ECLCardReaderTransactionInterface transaction, List<ECLSessionKey> sessionKeys, StateMachineTransactionStateListener listener) {
        // ignore
    }

    @Override
    public boolean canCancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, boolean failTransaction) {
        // failTransaction passes through unchanged, so the impl's answer may depend on whether the
        // cancel should also fail the transaction.
        return cardReader.getImpl().canCancelTransactionWaitingOnMagStripeOutcome((CardReaderTransaction)transactionInterface, failTransaction);
    }

    @Override
    public void cancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, StateMachineTransactionStateListener listener, boolean failTransaction) {
        // The cancel uses the impl's mag-stripe-waiting variant rather than a general cancel, with
        // listener first and transaction second.
        cardReader.getImpl().cancelTransactionWaitingOnMagStripeOutcome(listener, (CardReaderTransaction)transactionInterface, failTransaction);
    }

    @Override
    public void transactionFailed(ECCError error, CardReaderStateMachine.TransactionFailedListener listener) {
        // The error argument is not used; the listener is only told failed().
        listener.failed();
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener listener) {
        // Completion is acknowledged at once; the outcome and transaction are not passed to the
        // impl.
        listener.completed();
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener listener, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome) {
        // Authorization is always allowed in this state, whatever outcome is given.
        listener.allow();
    }
}
