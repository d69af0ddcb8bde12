/*
 * Forwards the results of cancelling card-data retrieval to a wrapped listener through an
 * ECLDispatcher. Each callback wraps the matching call in a Runnable and posts it to the
 * dispatcher, so the wrapped listener runs in the dispatcher's context instead of being called
 * directly by the caller.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class DispatchingCancelRetrieveCardDataListener implements ECLCardReaderCancelRetrieveCardDataListener {
    ECLDispatcher dispatcher;
    ECLCardReaderCancelRetrieveCardDataListener listener;

    DispatchingCancelRetrieveCardDataListener(ECLCardReaderCancelRetrieveCardDataListener listener,
          ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public void cardReaderCancelRetrieveCardDataDidSucceed(final ECLCardReaderInterface cardReader) {
        // The parameters are final so that the Runnable can capture them, and the listener
        // receives the same objects.
        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderCancelRetrieveCardDataDidSucceed(cardReader);
            }
        });
    }

    @Override
    public void cardReaderCancelRetrieveCardDataDidFail(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderCancelRetrieveCardDataDidFail(cardReader, error);
            }
        });
    }
}
