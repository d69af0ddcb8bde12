package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Refusals report ECLCardReaderNotConnected.
 */
class CardReaderDisconnectedState extends CardReaderState {

    @Override
    protected ECCError createError() {
        return new ECLCommerceError( ECLCommerceError.Codes.ECLCardReaderNotConnected);
    }

    @Override
    public void verifyReady( CardReader cardReader, StateMachineStateListener listener ) {
        listener.started();
        cardReader.getImpl().connect( listener );
    }

    @Override
    public void handleDisconnect( CardReader cardReader, CardReaderStateMachine.DisconnectedStateListener listener ) {
        listener.disconnected();
    }

    @Override
    public void checkConnected( CardReader cardReader, StateMachineStateListener listener) {
        listener.failed(this.createError());
    }

    @Override
    public void disconnect(CardReader cardReader, StateMachineStateListener listener) {
        // Already disconnected, so no disconnect is sent to the reader.
        listener.alreadyThere();
    }

    @Override
    public void update(CardReader cardReader, CardReaderStateMachine.UpdateListener listener, boolean forceUpdate ) {
        if (cardReader.canUpdateWhileDisconnected()) {
            listener.started();
            cardReader.getImpl().update( listener, forceUpdate);
        } else {
            listener.failed(this.createError());
        }
    }

    @Override
    public void registerListener( CardReader cardReader, ECLCardReaderListener listener ) {
        listener.cardReaderUpdateSucceeded( cardReader );
    }

    @Override
    public void notifyListenerError( CardReader cardReader, ECLCardReaderListener listener, ECCError error ) {
        listener.cardReaderUpdateError( cardReader, error );
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public void refreshStatus( CardReader cardReader, CardReaderStateMachine.DeviceStatusStateListener listener ) {
        listener.started();
        cardReader.getImpl().refreshStatus( listener );
    }
}
