/*
 * Handles an EMV outcome that arrives after an error occurred while waiting for it; every other
 * event keeps the behaviour of the waiting state this class extends.
 */
package com.fenterio.commerce;

class CardReaderErrorWhileEmvTransactionWaitingOnResponseState extends CardReaderEmvTransactionWaitingOnResponseState {
    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, StateMachineTransactionStateListener listener) {
        // There are three cases. If reversal is allowed, the outcome takes the listener's error,
        // is reversed if it was approved, and is cancelled with that outcome. Otherwise a
        // connected, initialized reader processes it normally. Otherwise the listener completes
        // with the outcome as received.
        if (transaction.getDetails().isReverseAllowed()) {
            emvCardTransactionOutcome.setError(listener.getError());
            if (emvCardTransactionOutcome.isApproved()) {
                emvCardTransactionOutcome.reverse();
            }
            cardReader.getImpl().cancelTransactionAfterEmvAuthorizationWithOutcome(listener, (CardReaderTransaction)transaction, emvCardTransactionOutcome);
        }
        else if (cardReader.isConnectedAndInitialized()) {
            listener.handlingEmvTransactionOutcome();
            cardReader.getImpl().handleEmvTransactionOutcome(listener, (CardReaderTransaction)transaction, emvCardTransactionOutcome);
        }
        else {
            // card reader not available: complete with the received outcome
            listener.transactionCompleted(transaction, emvCardTransactionOutcome);
        }
    }
}
