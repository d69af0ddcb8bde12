/*
 * Forwards the result of a reader key update (the keys result or an error) and progress to one
 * listener through runnables posted on the ECLDispatcher.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderUpdateKeysDispatcher implements ECLCardReaderUpdateKeysListener {

    ECLDispatcher dispatcher;
    ECLCardReaderUpdateKeysListener listener;

    CardReaderUpdateKeysDispatcher(ECLCardReaderUpdateKeysListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderUpdatedKeys(final ECLCardReaderInterface cardReader, final ECLCardReaderKeysResult keysResult) {
        // keysResult reaches the listener as the same object, once the dispatcher runs the posted
        // runnable rather than during this call.
        dispatcher.postRunnable(() -> listener.cardReaderUpdatedKeys(cardReader, keysResult));
    }

    public void cardReaderUpdateKeysError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> listener.cardReaderUpdateKeysError(cardReader, error));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

}
