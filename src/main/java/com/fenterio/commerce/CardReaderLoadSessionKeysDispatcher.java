/*
 * Forwards session-key loading results, errors and progress to one listener by posting each call
 * to the ECLDispatcher, so the listener runs where the dispatcher runs its runnables.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderLoadSessionKeysDispatcher implements ECLCardReaderLoadSessionKeysListener {

    ECLDispatcher dispatcher;
    ECLCardReaderLoadSessionKeysListener listener;

    CardReaderLoadSessionKeysDispatcher(ECLCardReaderLoadSessionKeysListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderLoadedSessionKeys(final ECLCardReaderInterface cardReader) {
        // The lambda reads the listener field when it runs, so reassigning that field before the
        // runnable runs redirects the event.
        dispatcher.postRunnable(() -> listener.cardReaderLoadedSessionKeys(cardReader));
    }

    public void cardReaderLoadSessionKeysError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> listener.cardReaderLoadSessionKeysError(cardReader, error));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

}
