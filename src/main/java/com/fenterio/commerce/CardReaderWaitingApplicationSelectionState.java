/*
 * Handles events for a card reader transaction that is waiting for an EMV application to be
 * chosen, as one state of the card reader state machine. Each transaction-level call casts the
 * transaction to CardReaderTransaction and forwards it to the reader's getImpl() object.
 * selectEmvApplication is the only call routed to handleEmvApplicationSelection. Reader errors and
 * every out-of-step outcome or selection go to handleEmvApplicationSelectionError.
 * transactionFailed, completeTransaction and confirmAuthorization answer their listener directly
 * without touching the reader.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

class CardReaderWaitingApplicationSelectionState extends CardReaderTransactionInProgressState {

    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECCError error, final StateMachineTransactionStateListener stateMachineListener) {
        // eclTransaction must be a CardReaderTransaction; any other implementation throws
        // ClassCastException here, before the impl is called, and the same cast precedes every
        // forwarding method below.
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // The reader's own error is passed on unchanged, through the same handler that the
        // out-of-step calls below use.
        cardReader.getImpl().handleEmvApplicationSelectionError(stateMachineListener, cardReaderTransaction, error);
    }
    
    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, final StateMachineTransactionStateListener stateMachineListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // A card outcome arriving while the application is still unselected is out of order, so
        // the outcome is not read and an ECLTransactionIncorrectContinuation error is raised in
        // its place.
        cardReader.getImpl().handleEmvApplicationSelectionError(stateMachineListener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }
    
    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLCardTransactionOutcome magStripeCardData, final StateMachineTransactionStateListener stateMachineListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        cardReader.getImpl().handleEmvApplicationSelectionError(stateMachineListener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }
    
    @Override
    public void selectEmvApplication(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLEmvApplication emvApplication, final StateMachineTransactionStateListener stateMachineListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // The chosen application is handed over as given; no null or membership check is made in
        // this state.
        cardReader.getImpl().handleEmvApplicationSelection(stateMachineListener, cardReaderTransaction, emvApplication);
    }
    
    @Override
    public void selectPaymentType(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLPaymentType paymentType, final StateMachineTransactionStateListener stateMachineListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // Payment type, and account type below, are not accepted in this state, so both are
        // rejected with the same incorrect-continuation error and their values are not read.
        cardReader.getImpl().handleEmvApplicationSelectionError(stateMachineListener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }
    
    @Override
    public void selectAccountType(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLAccountType accountType, final StateMachineTransactionStateListener stateMachineListener) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        cardReader.getImpl().handleEmvApplicationSelectionError(stateMachineListener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }
    
    // Session keys are ignored in this state
    @Override
    public void handleSessionKeys(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, List<ECLSessionKey> sessionKeys, StateMachineTransactionStateListener stateMachineListener) {
        ;
    }
    
    @Override
    public void cancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, final StateMachineTransactionStateListener stateMachineListener, boolean cancelWithoutWaitingForResponse) {
        CardReaderTransaction cardReaderTransaction = (CardReaderTransaction)eclTransaction;
        // cancelWithoutWaitingForResponse is not read, so every cancel takes the
        // application-selection cancel path.
        cardReader.getImpl().cancelEmvApplicationSelection(stateMachineListener, cardReaderTransaction);
    }

    @Override
    public void transactionFailed(ECCError error, CardReaderStateMachine.TransactionFailedListener transactionListener) {
        // The error is not read; the listener is told only that the transaction failed.
        transactionListener.failed();
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface eclTransactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener transactionListener) {
        // The outcome is ignored and completion is reported straight away.
        transactionListener.completed();
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener transactionListener, ECLCardReaderTransactionInterface eclTransaction, ECLTransactionOutcome outcome) {
        // Authorization is allowed whatever the outcome, unlike the session-keys waiting state,
        // which disallows it.
        transactionListener.allow();
    }
}
