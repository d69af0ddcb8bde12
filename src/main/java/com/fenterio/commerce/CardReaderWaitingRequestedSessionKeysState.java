/*
 * Handles events for a card reader transaction that has asked for session keys and is waiting for
 * them, as one state of the card reader state machine. Calls cast the transaction inline to
 * CardReaderTransaction and forward to the reader's getImpl() object. Session keys arriving
 * through handleSessionKeys are routed back through this state's own loadSessionKeys, which hands
 * them with a listener to the impl. Cancelling uses the impl's cancel for a transaction waiting to
 * start on the card reader, and authorization is refused.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

/**
 * State while the reader waits for session keys it asked for. Only handleSessionKeys and
 * loadSessionKeys do work here. Every card outcome or selection is reported as
 * ECLTransactionIncorrectContinuation through handleErrorBeforeInteraction.
 */
class CardReaderWaitingRequestedSessionKeysState extends CardReaderTransactionInProgressState {

    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECCError error, final StateMachineTransactionStateListener transactionListener) {
        // Reader errors join the same handleErrorBeforeInteraction path as out-of-step calls; an
        // argument that is not a CardReaderTransaction throws ClassCastException at the inline
        // cast.
        cardReader.getImpl().handleErrorBeforeInteraction(transactionListener, (CardReaderTransaction)eclTransaction, error);
    }
    
    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, final StateMachineTransactionStateListener transactionListener) {
        // The submitted outcome is not read; only the replacement error reaches the impl.
        cardReader.getImpl().handleErrorBeforeInteraction(transactionListener, (CardReaderTransaction)eclTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }

    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLCardTransactionOutcome magStripeCardData, final StateMachineTransactionStateListener transactionListener) {
        cardReader.getImpl().handleErrorBeforeInteraction(transactionListener, (CardReaderTransaction)eclTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }

    @Override
    public void selectEmvApplication(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLEmvApplication emvApplication, final StateMachineTransactionStateListener transactionListener) {
        // The chosen value is dropped; selections are only forwarded in the states that wait for
        // them.
        cardReader.getImpl().handleErrorBeforeInteraction(transactionListener, (CardReaderTransaction)eclTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }

    @Override
    public void selectPaymentType(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLPaymentType paymentType, final StateMachineTransactionStateListener transactionListener) {
        cardReader.getImpl().handleErrorBeforeInteraction(transactionListener, (CardReaderTransaction)eclTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }

    @Override
    public void selectAccountType(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, ECLAccountType accountType, final StateMachineTransactionStateListener transactionListener) {
        cardReader.getImpl().handleErrorBeforeInteraction(transactionListener, (CardReaderTransaction)eclTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation));
    }

    // Loads the requested keys; the load progress is not reported anywhere
    @Override
    public void handleSessionKeys(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, List<ECLSessionKey> sessionKeys, StateMachineTransactionStateListener stateMachineListener) {
        // Every callback of the anonymous listener is empty, so stateMachineListener and
        // eclTransaction are never used and a failed load raises no error here. Going through
        // this.loadSessionKeys means any subclass override of it also applies to this path.
        loadSessionKeys(cardReader, sessionKeys, new CardReaderStateMachine.LoadSessionKeysStateListener() {
            @Override
            public void loadedSessionKeys()                     {;}
            @Override
            public void started()                               {;}
            @Override
            public void completed()                             {;}
            @Override
            public void alreadyThere()                          {;}
            @Override
            public void inProgress()                            {;}
            @Override
            public void failed(ECCError error)                  {;}
            @Override
            public void progress(ECLTransactionProgress progress) {;}
        });
    }
    
    @Override
    public void loadSessionKeys(CardReader cardReader, List<ECLSessionKey> sessionKeys, CardReaderStateMachine.LoadSessionKeysStateListener deviceStateListener) {
        // Keys and the caller's listener go to the impl unchanged, so any progress reaches only
        // that listener.
        cardReader.getImpl().loadSessionKeys(sessionKeys, deviceStateListener);
    }

    @Override
    public void cancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface eclTransaction, final StateMachineTransactionStateListener transactionListener, boolean cancelWithoutWaitingForResponse) {
        // cancelWithoutWaitingForResponse is not read; every cancel uses the impl's
        // waiting-for-start cancel rather than an application-selection cancel.
        cardReader.getImpl().cancelTransactionWaitingForStartOnCardReader(transactionListener, (CardReaderTransaction)eclTransaction);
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
        // Authorization is always refused here, whatever the outcome, whereas both selection
        // states allow it.
        transactionListener.disallow();
    }
}
