/*
 * Passes MAC value results, errors and progress from a card reader on to a wrapped listener. Each
 * callback posts a Runnable to the ECLDispatcher that calls the listener method of the same name
 * with unchanged arguments. The listener is therefore invoked in the dispatcher's context rather
 * than directly by the reader code.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class DispatchingMacValueListener implements ECLCardReaderCalculateMacValueListener {

    ECLDispatcher dispatcher;
    ECLCardReaderCalculateMacValueListener listener;

    DispatchingMacValueListener(ECLCardReaderCalculateMacValueListener listener,
            ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public void cardReaderCalculatedMacValue(
            final ECLCardReaderInterface cardReader, final ECLMacValueData macValue) {
        // The MAC value object is handed over as received, and the final parameter lets the
        // Runnable capture it.
        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderCalculatedMacValue(cardReader, macValue);
            }
        });
    }

    @Override
    public void cardReaderCalculateMacValueError(
            final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderCalculateMacValueError(cardReader, error);
            }
        });
    }

    @Override
    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderProgress(cardReader, progress);
            }
        });
    }
}
