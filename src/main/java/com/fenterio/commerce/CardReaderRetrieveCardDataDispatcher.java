/*
 * Relays card-data retrieval outcomes (swipe data, EMV data or an error) and progress to a single
 * listener, each as a runnable posted to the ECLDispatcher.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderRetrieveCardDataDispatcher implements ECLCardReaderRetrieveCardDataListener {

    ECLDispatcher dispatcher;
    ECLCardReaderRetrieveCardDataListener listener;

    /**
     * Both fields are package-private and non-final; the runnables read listener through this at
     * run time, so a later assignment changes who receives pending events.
     */
    CardReaderRetrieveCardDataDispatcher(ECLCardReaderRetrieveCardDataListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderProvidedSwipeData(final ECLCardReaderInterface cardReader, final ECLMagStripeOnlyData swipeData) {
        // swipeData is passed by reference, so the listener sees any change the caller makes to it
        // before the runnable runs.
        dispatcher.postRunnable(() -> listener.cardReaderProvidedSwipeData(cardReader, swipeData));
    }

    public void cardReaderProvidedEmvData(final ECLCardReaderInterface cardReader, final ECLEmvCardData cardData) {
        dispatcher.postRunnable(() -> listener.cardReaderProvidedEmvData(cardReader, cardData));
    }

    public void cardReaderRetrieveCardDataError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> listener.cardReaderRetrieveCardDataError(cardReader, error));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

}
