/*
 * Gates requests while an on-demand reader operation runs. Refusals reuse two shared static errors
 * instead of building new ones. Disconnect, reset, reboot and showForm still reach the impl after
 * started(). Status refresh reaches the impl only when the reader supports it during a card read.
 * Card, PIN, signature, amount, transaction-start and reboot-time requests fail with
 * operationInProgressError. CardReaderOnDemandCardReadInProgressState subclasses this state and
 * changes only cancelRetrieveCardData.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTime;

import java.util.EnumSet;

class CardReaderOnDemandOperationInProgressState extends CardReaderState {
    /**
     * These two errors are static, so every refusal from every reader in this state passes the
     * very same error instance to its listener.
     */
    private static final ECLCommerceError transactionInProgressError = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInProgress);
    private static final ECLCommerceError operationInProgressError = new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderOperationInProgress);

    @Override
    protected ECCError createError() {
        // createError and update use the transaction-in-progress code, not the
        // operation-in-progress one used by the other refusals.
        return transactionInProgressError;
    }

    @Override
    public void connect(CardReader cardReader, StateMachineStateListener listener) {
        listener.alreadyThere();
    }

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        // A disconnect event is still reported in the middle of an operation; nothing is sent to
        // the impl.
        listener.disconnected();
    };

    @Override
    public void initialize(CardReader cardReader, StateMachineStateListener listener) {
        listener.alreadyThere();
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().disconnect(listener);
    }

    @Override
    public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceFullUpdate) {
        listener.failed(transactionInProgressError);
    }

    @Override
    public void updateCompleted(CardReader cardReader, ECLCardReaderListener listener) {
    }

    @Override
    public void updateFailed(CardReader cardReader, ECLCardReaderListener ecclCardReaderListener, ECCError ecerror) {
    }

    @Override
    public void startTransaction(CardReader cardReader, StateMachineTransactionStateListener listener, ECLCardReaderTransactionDetails transactionDetails) {
        // A transaction cannot start while the operation runs; the caller gets
        // ECLCardReaderOperationInProgress, not the transaction-in-progress code.
        listener.failed(operationInProgressError);
    }

    @Override
    public void completeTransaction(CardReader cardReader, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome, CardReaderStateMachine.TransactionCompletedListener listener) {
        // Completion is acknowledged without impl work, and the outcome is ignored.
        listener.completed();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void showForm(CardReader cardReader, StateMachineStateListener listener, ECLCardReaderInterface.Form screen) {
        listener.started();
        // showForm is the one screen request still forwarded, so a form can be shown over a
        // running operation.
        cardReader.getImpl().showForm(listener, screen);
    }

    @Override
    public void retrieveCardData(CardReader cardReader, CardReaderStateMachine.RetrieveCardDataStateListener listener, EnumSet<ECLCardEntryType> cardData) {
        listener.failed(operationInProgressError);
    }

    @Override
    public void cancelRetrieveCardData(CardReader cardReader, CardReaderStateMachine.RetrieveCardDataStateListener listener) {
        // In this state a cancel fails; the card-read subclass overrides this method to forward it
        // to the impl.
        listener.failed(operationInProgressError);
    }

    @Override
    public void retrievePin(CardReader cardReader, CardReaderStateMachine.RetrievePinStateListener listener, ECLMagStripeCardData cardData) {
        listener.failed(operationInProgressError);
    }

    @Override
    public void retrieveSignature(CardReader cardReader, CardReaderStateMachine.RetrieveSignatureStateListener listener) {
        listener.failed(operationInProgressError);
    }

    @Override
    public void confirmAmount(CardReader cardReader, CardReaderStateMachine.ConfirmAmountStateListener listener, ECLMoney amount, ECLTransactionType type, boolean paused) {
        listener.failed(operationInProgressError);
    }

    @Override
    public void reset(CardReader cardReader, StateMachineStateListener listener) {
        // Reset and reboot stay available, so an on-demand operation can be interrupted at the
        // reader level.
        listener.started();
        cardReader.getImpl().reset(listener);
    }

    @Override
    public void reboot(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().reboot(listener);
    }

    @Override
    public void confirmAuthorization(CardReader cardReader, CardReaderStateMachine.TransactionAuthorizationListener listener, ECLCardReaderTransactionInterface transactionInterface, ECLTransactionOutcome outcome) {
        listener.allow();
    }

    @Override
    public void refreshDeviceStatus(CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener) {
        // The outcome depends on the reader. If supportsStatusDuringCardRead is true, the refresh
        // proceeds as it does in the initialized state. If it is false, the refresh fails with
        // operationInProgressError and the impl is not called.
        if (cardReader.supportsStatusDuringCardRead()) {
            listener.started();
            cardReader.getImpl().refreshStatus(listener);
        } else {
            listener.failed(operationInProgressError);
        }
    }

    @Override
    public void setDailyRebootTime(CardReader cardReader, ECLTime time, StateMachineStateListener listener) {
        // The reboot time cannot be changed mid-operation; the time argument is discarded.
        listener.failed(operationInProgressError);
    }

}
