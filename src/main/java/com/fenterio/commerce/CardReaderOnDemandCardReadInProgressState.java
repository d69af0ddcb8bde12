package com.fenterio.commerce;

class CardReaderOnDemandCardReadInProgressState extends CardReaderOnDemandOperationInProgressState {

    @Override
    public void cancelRetrieveCardData(CardReader cardReader, CardReaderStateMachine.RetrieveCardDataStateListener listener) {
        // A second cancelRetrieveCardData during a card read cancels the running read rather than
        // failing.
        cardReader.getImpl().cancelRetrieveCardData(listener);
    }

}
