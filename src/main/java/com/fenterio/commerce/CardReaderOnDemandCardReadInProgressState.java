package com.fenterio.commerce;

class CardReaderOnDemandCardReadInProgressState extends CardReaderOnDemandOperationInProgressState {

    @Override
    public void retrieveCardData2(CardReader cardReader, CardReaderStateMachine.RetrieveCardDataStateListener listener) {
        // A second retrieveCardData2 during a card read cancels the running read rather than
        // failing.
        cardReader.getImpl().cancelRetrieveCardData(listener);
    }

}
