/*
 * Handles requests while the reader is disconnected: connect reports started and asks the impl to
 * connect, initialize is refused with ECLCardReaderNotConnected, and a repeated disconnect reports
 * alreadyThere. Status refresh still reaches the impl, and isValid is false.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderDisconnectedState extends CardReaderState {

    @Override
    protected ECCError createError() {
        return new ECLCommerceError( ECLCommerceError.Codes.ECLCardReaderNotConnected);
    }

    @Override
    public void connect( CardReader cardReader, StateMachineStateListener listener ) {
        listener.started();
        cardReader.getImpl().connect( listener );
    }

    @Override
    public void handleDisconnect( CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener ) {
        listener.disconnected();
    }

    @Override
    public void initialize( CardReader cardReader, StateMachineStateListener listener) {
        // Initialization needs a connection first, so it is refused here.
        listener.failed(this.createError());
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        listener.alreadyThere();
    }

    @Override
    public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceUpdate ) {
        // Updating is possible only for readers that can update while disconnected; others are
        // refused with ECLCardReaderNotConnected.
        if (cardReader.canUpdateWhileDisconnected()) {
            listener.started();
            cardReader.getImpl().update( listener, forceUpdate);
        } else {
            listener.failed(this.createError());
        }
    }

    @Override
    public void updateCompleted( CardReader cardReader, ECLCardReaderListener listener ) {
        // Unlike the connecting and connected states, a finished update is reported to the
        // listener as an update success and no reconnect is started.
        listener.cardReaderUpdateSucceeded( cardReader );
    }

    @Override
    public void updateFailed( CardReader cardReader, ECLCardReaderListener listener, ECCError error ) {
        listener.cardReaderUpdateError( cardReader, error );
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void refreshDeviceStatus( CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener ) {
        listener.started();
        cardReader.getImpl().refreshStatus( listener );
    }
}
