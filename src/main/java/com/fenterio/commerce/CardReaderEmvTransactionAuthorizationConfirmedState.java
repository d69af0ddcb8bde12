/*
 * Handles transaction events after an EMV authorization has been confirmed, as one state of the
 * card reader state machine derived from CardReaderTransactionInProgressState. Outcome
 * submissions, selections, session keys and errors have no effect here, because each of those
 * overrides has an empty body and does not call the inherited version. The remaining overrides
 * either answer the state machine's listener directly (completed, failed, ignore, disconnect after
 * confirmation, in progress) or, for cancellation, pass the transaction to the reader
 * implementation obtained from cardReader.getImpl().
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

class CardReaderEmvTransactionAuthorizationConfirmedState extends CardReaderTransactionInProgressState {
    /**
     * Replaces the inherited error handling, so an error reported now reaches neither the reader
     * implementation nor the listener.
     */
    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECCError error, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLCardTransactionOutcome outcome, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void selectEmvApplication(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvApplication emvApplication, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void selectPaymentType(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLPaymentType paymentType, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void selectAccountType(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLAccountType accountType, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void handleSessionKeys(CardReader cardReader, ECLCardReaderTransactionInterface transaction, List<ECLSessionKey> sessionKeys, StateMachineTransactionStateListener listener) {
        // nothing to do
    }

    @Override
    public void cancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transaction, StateMachineTransactionStateListener listener, boolean cancelWithoutWaitingForResponse) {
        // Cancels through the reader implementation's post-authorization path. The
        // cancelWithoutWaitingForResponse flag is not forwarded, and the cast throws
        // ClassCastException if the transaction is not a CardReaderTransaction.
        cardReader.getImpl().cancelTransactionAfterEmvAuthorization(listener, (CardReaderTransaction)transaction);
    }


    @Override
    public void transactionFailed(ECCError status, CardReaderStateMachine.TransactionFailedListener listener) {
        // Every failure status leads to the same failed callback, because status is never
        // inspected.
        listener.failed();
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener listener) {
        listener.completed();
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener listener, ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome) {
        // A further authorization confirmation is answered with ignore, whereas the waiting states
        // answer disallow.
        listener.ignore();
    }

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        listener.disconnectAfterEmvConfirmation();
    }

    @Override
    public void startTransaction(CardReader cardReader, StateMachineTransactionStateListener listener, ECLCardReaderTransactionDetails transactionDetail) {
        // Starting while in this state only reports inProgress, and nothing is sent to the reader
        // implementation.
        listener.inProgress();
    }
}
