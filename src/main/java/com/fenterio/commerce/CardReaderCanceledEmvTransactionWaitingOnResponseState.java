/*
 * Handles an EMV outcome that arrives after the transaction was canceled: the outcome is marked
 * ECLTransactionCanceled and handed to the impl to cancel the transaction after authorization.
 */
package com.fenterio.commerce;

class CardReaderCanceledEmvTransactionWaitingOnResponseState extends CardReaderEmvTransactionWaitingOnResponseState {

    @Override
    public void submitEmvTransactionOutcome(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLEmvCardTransactionOutcome emvCardTransactionOutcome, StateMachineTransactionStateListener listener) {
        emvCardTransactionOutcome.setError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
        // Only an approved outcome is reversed; a declined one is just marked.
        if (emvCardTransactionOutcome.isApproved()) {
            emvCardTransactionOutcome.reverse();
        }
        cardReader.getImpl().cancelTransactionAfterEmvAuthorizationWithOutcome(listener, (CardReaderTransaction) transactionInterface, emvCardTransactionOutcome);
    }
}
