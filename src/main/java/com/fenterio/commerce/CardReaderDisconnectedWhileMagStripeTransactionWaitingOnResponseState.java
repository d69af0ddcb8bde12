package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Used when the reader disconnected while waiting on the mag-stripe response. The reader can no
 * longer take part, so the outcome that arrives afterwards completes the transaction directly and
 * a transaction error fails it.
 */
class CardReaderDisconnectedWhileMagStripeTransactionWaitingOnResponseState extends CardReaderMagStripeTransactionWaitingOnResponseState {

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void submitMagStripeTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECLCardTransactionOutcome outcome, StateMachineTransactionStateListener listener) {
        listener.transactionCompleted(transaction, outcome);
    }

    @Override
    public void transactionError(CardReader cardReader, ECLCardReaderTransactionInterface transaction, ECCError error, StateMachineTransactionStateListener listener) {
        listener.transactionFailed(transaction, error);
    }
}
