/*
 * Handles requests while a disconnect is underway: connect, initialize and update are refused with
 * ECLCardReaderDisconnecting, a second disconnect reports inProgress, and reboot and status
 * refresh still report started and call the impl. isValid is false.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderDisconnectingState extends CardReaderState {
    @Override
    protected ECCError createError() {
        return new ECLCommerceError( ECLCommerceError.Codes.ECLCardReaderDisconnecting );
    }

    @Override
    public void connect( CardReader cardReader, StateMachineStateListener listener ) {
        listener.failed(this.createError());
    }

    @Override
    public void handleDisconnect( CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener ) {
        // An external disconnect during this state reports disconnected to the listener.
        listener.disconnected();
    }

    @Override
    public void initialize( CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(this.createError());
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        // No second impl disconnect is started; the listener is only told one is in progress.
        listener.inProgress();
    }

    @Override
    public void update( CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceUpdate ) {
        listener.failed(this.createError());
    }

    /**
     * Update results arriving during a disconnect are dropped: neither completion nor failure
     * reaches the listener.
     */
    @Override
    public void updateCompleted( CardReader cardReader, ECLCardReaderListener listener ) {
    }

    @Override
    public void updateFailed( CardReader cardReader, ECLCardReaderListener listener, ECCError error ) {
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void reboot( CardReader cardReader, StateMachineStateListener listener ) {
        listener.started();
        cardReader.getImpl().reboot( listener );
    }

    @Override
    public void refreshDeviceStatus( CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener ) {
        listener.started();
        cardReader.getImpl().refreshStatus( listener );
    }
}
