/*
 * Handles events for a card reader transaction waiting for the payment type, as one state of the
 * card reader state machine. Each forwarding call casts the transaction to CardReaderTransaction
 * and passes it to the reader's getImpl() object. Two selections are accepted: selectPaymentType
 * goes to handlePaymentTypeSelection and selectAccountType to handleAccountTypeSelection. Reader
 * errors and card outcomes go to handlePaymentTypeSelectionError, with outcomes replaced by an
 * ECLTransactionIncorrectContinuation error. EMV application choices and session keys are dropped
 * without any listener call.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

class CardReaderWaitingPaymentTypeSelectionState extends CardReaderTransactionInProgressState {

    @Override
    public void transactionError(CardReader cardReader,  ECLCardReaderTransactionInterface eclTransaction, ECCError error, final StateMachineTransactionStateListener transactionListener) {
        // As in each forwarding method here, an argument that is not a CardReaderTransaction
        // throws ClassCastException before the impl is reached.
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // The reader error is passed on unchanged to the same handler that rejects out-of-step
        // outcomes.
        cardReader.getImpl().handlePaymentTypeSelectionError(transactionListener, cardReaderTransaction, error);
    }
    
    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, final StateMachineTransactionStateListener transactionListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // A card outcome is out of order while the payment type is pending; its data is not read
        // and an incorrect-continuation error takes its place, and the mag-stripe variant below
        // does the same.
        cardReader.getImpl().handlePaymentTypeSelectionError(transactionListener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }

    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLCardTransactionOutcome magStripeCardData, final StateMachineTransactionStateListener transactionListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        cardReader.getImpl().handlePaymentTypeSelectionError(transactionListener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }

    // EMV application selection is ignored in this state
    @Override
    public void selectEmvApplication(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLEmvApplication emvApplication, final StateMachineTransactionStateListener transactionListener) {
        ;
    }

    @Override
    public void selectPaymentType(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLPaymentType paymentType, final StateMachineTransactionStateListener transactionListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // The chosen payment type is passed as given, with no null check in this state.
        cardReader.getImpl().handlePaymentTypeSelection(transactionListener, cardReaderTransaction, paymentType);
    }

    @Override
    public void selectAccountType(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLAccountType accountType, final StateMachineTransactionStateListener transactionListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // Account type is also accepted here, through its own handler, rather than being rejected
        // as in the application-selection state.
        cardReader.getImpl().handleAccountTypeSelection(transactionListener, cardReaderTransaction, accountType);
    }

    // Session keys are ignored in this state
    @Override
    public void handleSessionKeys(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, List<ECLSessionKey> sessionKeys, StateMachineTransactionStateListener stateMachineListener) {
        ;
    }
    
    @Override
    public void cancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, final StateMachineTransactionStateListener transactionListener, boolean cancelWithoutWaitingForResponse) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // Cancel goes to cancelEmvApplicationSelection, the same impl call the
        // application-selection state uses, and cancelWithoutWaitingForResponse is not read.
        cardReader.getImpl().cancelEmvApplicationSelection(transactionListener, cardReaderTransaction);
    }

    @Override
    public void transactionFailed(ECCError error, CardReaderStateMachine.TransactionFailedListener transactionListener) {
        // The error is not read; only failure is reported.
        transactionListener.failed();
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface eclTransactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener transactionListener) {
        // The outcome is ignored and completion is reported at once.
        transactionListener.completed();
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener transactionListener, ECLCardReaderTransactionInterface eclTransaction, ECLTransactionOutcome outcome) {
        // Authorization is allowed regardless of the outcome.
        transactionListener.allow();
    }
}
