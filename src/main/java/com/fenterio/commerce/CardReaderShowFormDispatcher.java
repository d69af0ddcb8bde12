/*
 * Forwards form display results for a reader, including which form was shown or failed, and
 * progress to one listener via runnables posted to the ECLDispatcher.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderShowFormDispatcher implements ECLCardReaderShowFormListener {

    ECLDispatcher dispatcher;
    ECLCardReaderShowFormListener listener;

    CardReaderShowFormDispatcher(ECLCardReaderShowFormListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderFormShown(final ECLCardReaderInterface cardReader, final ECLCardReaderInterface.Form form) {
        dispatcher.postRunnable(() -> listener.cardReaderFormShown(cardReader, form));
    }

    public void cardReaderShowFormError(final ECLCardReaderInterface cardReader, final ECLCardReaderInterface.Form form, final ECCError error) {
        // Error events carry the form as well as the error; both are captured at call time and
        // passed on unchanged.
        dispatcher.postRunnable(() -> listener.cardReaderShowFormError(cardReader, form, error));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

}
