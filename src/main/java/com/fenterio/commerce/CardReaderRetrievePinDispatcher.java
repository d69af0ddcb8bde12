/*
 * Relays the outcome of a PIN request (the PIN result or an error) and any progress to one
 * listener through runnables posted on the ECLDispatcher.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderRetrievePinDispatcher implements ECLCardReaderRetrievePinListener {

    ECLDispatcher dispatcher;
    ECLCardReaderRetrievePinListener listener;

    CardReaderRetrievePinDispatcher(ECLCardReaderRetrievePinListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderProvidedPin(final ECLCardReaderInterface cardReader, final ECLCardReaderPin pinResult) {
        // pinResult is captured by reference and delivered later, when the dispatcher runs the
        // runnable rather than during this call.
        dispatcher.postRunnable(() -> listener.cardReaderProvidedPin(cardReader, pinResult));
    }

    public void cardReaderRetrievePinError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> listener.cardReaderRetrievePinError(cardReader, error));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

}
