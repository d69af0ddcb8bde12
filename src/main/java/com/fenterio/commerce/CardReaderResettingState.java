/*
 * Answers requests made during a reset. Reset itself reports inProgress, while reboot and status
 * refresh signal started() and pass the listener to cardReader.getImpl(), so a reboot can be
 * issued mid-reset. Update outcomes are dropped, and transaction completion and authorization are
 * acknowledged without impl calls.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * State while the reader resets. isValid is false. connect, initialize, disconnect and
 * update fail with ECLCardReaderIsResetting.
 */
class CardReaderResettingState extends CardReaderState {

    @Override
    protected ECCError createError() {
        // Each call builds a new ECLCardReaderIsResetting error rather than sharing one instance.
        return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderIsResetting);
    }

    @Override
    public void connect(CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(createError());
    }

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        // A connection drop mid-reset is still reported as disconnected, with no impl call.
        listener.disconnected();
    }

    @Override
    public void initialize(CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(createError());
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(createError());
    }

    @Override
    public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceFullUpdate) {
        listener.failed(createError());
    }

    @Override
    public void updateCompleted(CardReader cardReader, ECLCardReaderListener listener) {
    }

    @Override
    public void updateFailed(CardReader cardReader, ECLCardReaderListener ecclCardReaderListener, ECCError ecerror) {
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener listener) {
        // Completion is acknowledged during a reset; the outcome is not forwarded.
        listener.completed();
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void reset(CardReader cardReader, StateMachineStateListener listener) {
        // A second reset is not forwarded; the caller learns that one is already running.
        listener.inProgress();
    }

    @Override
    public void reboot(CardReader cardReader, StateMachineStateListener listener) {
        // Unlike the rebooting state, this state lets a reboot reach the impl, so a reboot can
        // override a reset in progress.
        listener.started();
        cardReader.getImpl().reboot(listener);
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener listener, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome) {
        // Authorization is always allowed here, whatever the outcome.
        listener.allow();
    }

    @Override
    public void refreshDeviceStatus(CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener) {
        // Status refresh still reaches the impl mid-reset, announced with started() first like the
        // other forwards.
        listener.started();
        cardReader.getImpl().refreshStatus(listener);
    }
}
