/*
 * Handles transaction events while the reader waits for an extra-charge lookup outcome. Only the
 * lookup outcome and an EMV application selection are forwarded for normal processing to the
 * implementation from cardReader.getImpl(). EMV and magnetic-stripe outcomes, payment and account
 * type selections, and session keys are each rejected with an ECLTransactionIncorrectContinuation
 * error through handleErrorBeforeInteraction. Errors are split between the transport, outcome and
 * before-interaction handlers, and cancellation uses the implementation's BIN-lookup cancel path.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;

import java.util.List;

class CardReaderExtraChargeLookupWaitForResponseState extends CardReaderTransactionInProgressState {
    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECCError error, StateMachineTransactionStateListener listener) {
        // The listener is told an outcome is being handled before the error is dispatched.
        listener.handlingEmvTransactionOutcome();
        CardReaderTransaction tx = (CardReaderTransaction)transaction;
        // An ECLCommerceError with code ECLTransportCommunicationFailure goes to the transport
        // handler, any other ECLCommerceError goes to the EMV outcome-error handler, and an
        // ECCError of another type goes to handleErrorBeforeInteraction.
        if (error instanceof ECLCommerceError) {
            if (((ECLCommerceError) error).getCode() == ECLCommerceError.Codes.ECLTransportCommunicationFailure) {
                cardReader.getImpl().handleEmvTransactionTransportCommunicationError(listener, tx, error);
            }
            else {
                cardReader.getImpl().handleEmvTransactionOutcomeError(listener, tx, error);
            }
        }
        else {
            cardReader.getImpl().handleErrorBeforeInteraction(listener, (CardReaderTransaction)transaction, error);
        }
    }

    @Override
    public void submitExtraChargeLookupOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLExtraChargeLookupOutcome extraChargeLookupOutcome, StateMachineTransactionStateListener listener) {
        // The lookup outcome is the expected answer in this state and is passed on as received.
        cardReader.getImpl().handleExtraChargeLookupOutcome(listener, (CardReaderTransaction)transaction, extraChargeLookupOutcome);
    }

    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, StateMachineTransactionStateListener listener) {
        // An EMV outcome is not accepted while the lookup is pending. It becomes an
        // incorrect-continuation error on the before-interaction path rather than the EMV
        // outcome-error path.
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleErrorBeforeInteraction(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLCardTransactionOutcome outcome, StateMachineTransactionStateListener listener) {
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleErrorBeforeInteraction(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void selectEmvApplication(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvApplication emvApplication, StateMachineTransactionStateListener listener) {
        // Application selection is accepted here, as it is in the EMV waiting state.
        cardReader.getImpl().handleEmvApplicationSelection(listener, (CardReaderTransaction)transaction, emvApplication);
    }

    @Override
    public void selectPaymentType(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLPaymentType paymentType, StateMachineTransactionStateListener listener) {
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleErrorBeforeInteraction(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void selectAccountType(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLAccountType accountType, StateMachineTransactionStateListener listener) {
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleErrorBeforeInteraction(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void handleSessionKeys(CardReader cardReader, ECLCardReaderTransactionInterface transaction, List<ECLSessionKey> sessionKeys, StateMachineTransactionStateListener listener) {
        // Session keys are rejected as an incorrect continuation, whereas the EMV waiting state
        // gives them no effect.
        ECLCommerceError error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionIncorrectContinuation);
        cardReader.getImpl().handleErrorBeforeInteraction(listener, (CardReaderTransaction)transaction, error);
    }

    @Override
    public void cancelTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transaction, StateMachineTransactionStateListener listener, boolean cancelWithoutWaitingForResponse) {
        // The cancelWithoutWaitingForResponse flag is forwarded unchanged to the BIN-lookup cancel
        // path, and no listener call is made here.
        cardReader.getImpl().cancelTransactionWaitingOnBinLookupOutcome(listener, (CardReaderTransaction)transaction, cancelWithoutWaitingForResponse);
    }

    @Override
    public void transactionFailed(ECCError status, CardReaderStateMachine.TransactionFailedListener listener) {
        // Failure is reported as failed regardless of status.
        listener.failed();
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener listener) {
        // Completion is acknowledged without checking the outcome.
        listener.completed();
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener listener, ECLCardReaderTransactionInterface transaction, ECLTransactionOutcome outcome) {
        // Authorization cannot be confirmed while the lookup is pending.
        listener.disallow();
    }
}
