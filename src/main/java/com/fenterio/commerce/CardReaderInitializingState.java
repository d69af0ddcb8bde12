/*
 * Answers card-reader requests made while initialization is under way, as one CardReaderState
 * whose overrides mostly reply at once through the listener. Forwarded calls signal started()
 * before handing the listener to cardReader.getImpl(); pair is the exception and goes straight
 * through. Update outcomes arriving in this state are dropped without any listener callback.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * State while the reader initializes. isValid is false, and update is refused with
 * ECLCardReaderNotInitialized. Only disconnect, reboot, pair and status refresh are forwarded to
 * the impl.
 */
class CardReaderInitializingState extends CardReaderState {

    @Override
    protected ECCError createError() {
        // A new ECLCardReaderNotInitialized error is built on each call, so callers never share
        // one error object.
        return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderNotInitialized);
    }

    @Override
    public void connect(CardReader cardReader, StateMachineStateListener listener) {
        listener.alreadyThere();
    }

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        listener.disconnected();
    }

    @Override
    public void initialize(CardReader cardReader, StateMachineStateListener listener) {
        // connect answers alreadyThere, but the connection check reports inProgress until
        // initialization finishes.
        listener.inProgress();
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().disconnect(listener);
    }

    @Override
    public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceFullUpdate) {
        // The refusal is reported through the listener rather than thrown, and the impl is not
        // contacted.
        listener.failed(createError());
    }

    /**
     * Empty: an update outcome reported mid-initialization produces no ECLCardReaderListener
     * callback.
     */
    @Override
    public void updateCompleted(CardReader cardReader, ECLCardReaderListener listener) {
    }

    /**
     * Empty as well: a failed update is not passed on to the listener in this state.
     */
    @Override
    public void updateFailed(CardReader cardReader, ECLCardReaderListener listener, ECCError ecERROR) {
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void reboot(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().reboot(listener);
    }

    @Override
    public void pair(CardReader cardReader, StateMachineStateListener pairingListener) {
        // As in the initialized state, pairing skips started() and hands the listener straight to
        // the impl.
        cardReader.getImpl().pair(pairingListener);
    }

    @Override
    public void refreshDeviceStatus(CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener) {
        listener.started();
        cardReader.getImpl().refreshStatus(listener);
    }
}
