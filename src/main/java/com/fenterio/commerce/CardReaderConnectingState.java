/*
 * Handles requests while a connection is underway: disconnect, reboot and status refresh still
 * report started and then call the impl with the same listener, so a disconnect can begin before
 * the connect finishes. Update follows the same rules as the connected state, and a completed
 * update calls connectAndInitialize with updateIfNecessary true. isValid is false.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * A connection is underway. connect and initialize report inProgress rather than starting
 * a second connect. Refusals use ECLCardReaderNotConnected.
 */
class CardReaderConnectingState extends CardReaderState {
    @Override
    protected ECCError createError() {
        return new ECLCommerceError( ECLCommerceError.Codes.ECLCardReaderNotConnected );
    }

    @Override
    public void connect( CardReader cardReader, StateMachineStateListener listener ) {
        listener.inProgress();
    }

    @Override
    public void handleDisconnect( CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener ) {
        // An external disconnect is passed straight to the listener, as in the connected,
        // disconnected and disconnecting states.
        listener.disconnected();
    }

    @Override
    public void initialize( CardReader cardReader, StateMachineStateListener listener ) {
        listener.inProgress();
    }

    @Override
    public void disconnect( CardReader cardReader, StateMachineStateListener listener ) {
        listener.started();
        cardReader.getImpl().disconnect( listener );
    }

    @Override
    public void update( CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceUpdate ) {
        if ( cardReader.canUpdateWhileDisconnected() ) {
            listener.started();
            cardReader.getImpl().update( listener, forceUpdate);
        } else {
            // Refused with ECLCardReaderNotConnected when the reader cannot update while
            // disconnected.
            listener.failed( this.createError() );
        }
    }

    @Override
    public void updateCompleted( CardReader cardReader, ECLCardReaderListener listener ) {
        cardReader.connectAndInitialize( true );
    }

    @Override
    public void updateFailed( CardReader cardReader, ECLCardReaderListener listener, ECCError error ) {
        // A failed update is reported as a connection or initialization error rather than an
        // update error, unlike the disconnected state.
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
    public void refreshDeviceStatus( CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener ) {
        listener.started();
        cardReader.getImpl().refreshStatus( listener );
    }
}
