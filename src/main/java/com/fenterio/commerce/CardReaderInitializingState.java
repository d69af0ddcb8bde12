package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * State while the reader initializes. isAvailable is false, and update is refused with
 * ECLCardReaderNotInitialized. Only disconnect, reboot, pair and status refresh are forwarded to
 * the impl.
 */
class CardReaderInitializingState extends CardReaderState {

    @Override
    protected ECCError createError() {
        return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderNotInitialized);
    }

    @Override
    public void verifyReady(CardReader cardReader, StateMachineStateListener listener) {
        listener.alreadyThere();
    }

    @Override
    public void handleDisconnect(CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener) {
        listener.disconnected();
    }

    @Override
    public void checkConnected(CardReader cardReader, StateMachineStateListener listener) {
        // verifyReady answers alreadyThere, but the connection check reports inProgress until
        // initialization finishes.
        listener.inProgress();
    }

    @Override
    public void disconnect2(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().disconnect(listener);
    }

    @Override
    public void update2(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceFullUpdate) {
        listener.failed(createError());
    }

    @Override
    public void registerListener(CardReader cardReader, ECLCardReaderListener listener) {
    }

    @Override
    public void notifyListenerError(CardReader cardReader, ECLCardReaderListener listener, ECCError ecERROR) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void reboot2(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().reboot(listener);
    }

    @Override
    public void pair2(CardReader cardReader, StateMachineStateListener pairingListener) {
        cardReader.getImpl().pair(pairingListener);
    }

    @Override
    public void refreshStatus2(CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener) {
        listener.started();
        cardReader.getImpl().refreshStatus(listener);
    }
}
