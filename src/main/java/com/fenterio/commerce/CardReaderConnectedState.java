/*
 * Handles requests while the reader is connected: initialize, disconnect, reboot and status
 * refresh report started and then pass the same listener to the matching impl call. An update runs
 * only when the reader can update while disconnected. A completed update triggers
 * connectAndInitialize with updateIfNecessary true, and a failed update reaches the reader
 * listener as a connection or initialization error.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Connected but not yet initialized: isValid is false. Refused operations report
 * ECLCardReaderNotInitialized.
 */
class CardReaderConnectedState extends CardReaderState {
    @Override
    protected ECCError createError() {
        return new ECLCommerceError( ECLCommerceError.Codes.ECLCardReaderNotInitialized );
    }

    @Override
    public void connect( CardReader cardReader, StateMachineStateListener listener ) {
        // Being connected is enough for connect, so no initialization is started here.
        listener.alreadyThere();
    }

    @Override
    public void handleDisconnect( CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener ) {
        listener.disconnected();
    }

    @Override
    public void initialize( CardReader cardReader, StateMachineStateListener listener) {
        // started is reported before the impl call, so the listener sees it ahead of anything the
        // impl reports, even synchronously.
        listener.started();
        cardReader.getImpl().initialize( listener );
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        listener.started();
        cardReader.getImpl().disconnect(listener);
    }

    @Override
    public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceUpdate ) {
        if (cardReader.canUpdateWhileDisconnected()) {
            listener.started();
            cardReader.getImpl().update( listener, forceUpdate);
        } else {
            // Refused with the ECLCardReaderNotInitialized error when the reader cannot update
            // here.
            listener.failed(this.createError());
        }
    }

    @Override
    public void updateCompleted( CardReader cardReader, ECLCardReaderListener listener ) {
        // The listener is not called here.
        cardReader.connectAndInitialize( true );
    }

    @Override
    public void updateFailed( CardReader cardReader, ECLCardReaderListener listener, ECCError error ) {
        listener.cardReaderConnectionOrInitializationError( cardReader, error );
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
    public void pair( CardReader cardReader, StateMachineStateListener listener ) {
        // Unlike the other operations here, pair does not report started first.
        cardReader.getImpl().pair( listener );
    }

    @Override
    public void refreshDeviceStatus( CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener ) {
        listener.started();
        cardReader.getImpl().refreshStatus( listener );
    }
}
