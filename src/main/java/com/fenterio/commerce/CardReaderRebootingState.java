package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * State while the reader reboots. isAvailable is false. verifyReady, checkConnected, disconnect
 * and update all fail with ECLCardReaderRebootRequired.
 */
class CardReaderRebootingState extends CardReaderState {
    @Override
    protected ECCError createError() {
        return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderRebootRequired);
    }

    @Override
    public void verifyReady(CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(createError());
    }

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        // A disconnect is still reported normally during a reboot.
        listener.disconnected();
    }

    @Override
    public void checkConnected(CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(createError());
    }

    @Override
    public void disconnect2(CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(createError());
    }

    @Override
    public void update2(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceFullUpdate) {
        listener.failed(createError());
    }

    @Override
    public void registerListener(CardReader cardReader, ECLCardReaderListener listener) {
    }

    @Override
    public void notifyListenerError(CardReader cardReader, ECLCardReaderListener ecclCardReaderListener, ECCError ecerror) {
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener listener) {
        // A transaction that completes or needs authorization during the reboot is let through,
        // not refused.
        listener.completed();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void reboot2(CardReader cardReader, StateMachineStateListener listener) {
        // A repeated reboot request reports inProgress instead of starting another reboot.
        listener.inProgress();
    }

    @Override
    public void authorizeTransaction(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener listener, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome) {
        listener.allow();
    }
}
