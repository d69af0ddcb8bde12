package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Used when the reader disconnected while waiting on the EMV response. The reader can no longer
 * take part, so the outcome that arrives afterwards completes the transaction directly, carrying
 * the error recorded for the disconnect; errors are reported at once.
 */
class CardReaderDisconnectWhileEmvTransactionWaitingOnResponseState extends CardReaderEmvTransactionWaitingOnResponseState {

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, StateMachineTransactionStateListener listener) {
        // The card cannot confirm the authorization any more: an approved outcome is reversed when
        // the details allow it.
        emvCardTransactionOutcome.setError(listener.getError());
        if (transaction.getDetails().isReverseAllowed() && emvCardTransactionOutcome.isApproved()) {
            emvCardTransactionOutcome.reverse();
        }
        listener.transactionCompleted(transaction, emvCardTransactionOutcome);
    }

    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECCError error, StateMachineTransactionStateListener listener) {
        listener.transactionFailed(transaction, error);
    }

    @Override
    public void transactionFailed(ECCError error, CardReaderStateMachine.TransactionFailedListener listener) {
        listener.failed();
    }
}
