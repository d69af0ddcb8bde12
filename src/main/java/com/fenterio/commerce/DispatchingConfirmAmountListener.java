/*
 * Relays amount-confirmation results, errors and progress updates from a card reader to a wrapped
 * listener. Every callback here only posts a Runnable to the ECLDispatcher. That Runnable invokes
 * the matching method of the wrapped listener with the same arguments, so nothing else runs on the
 * calling thread beyond the post.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * This class handles dispatching a listener of type {@link ECLCardReaderConfirmAmountListener} in the
 * correct application thread context.
 *
 *
 */
class DispatchingConfirmAmountListener implements ECLCardReaderConfirmAmountListener {

    /**
     * Both fields are set once in the constructor and read by every posted Runnable, and neither
     * is checked for null.
     */
    ECLDispatcher dispatcher;
    ECLCardReaderConfirmAmountListener listener;

    DispatchingConfirmAmountListener(ECLCardReaderConfirmAmountListener listener,
            ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public void cardReaderProvidedAmountConfirmationResult(
            final ECLCardReaderInterface cardReader, final ECLCardReaderAmountConfirmationResult amountConfirmationResult) {

        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderProvidedAmountConfirmationResult(cardReader, amountConfirmationResult);
            }
        });
    }

    @Override
    public void cardReaderConfirmAmountError(final ECLCardReaderInterface cardReader, final ECCError error) {

        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderConfirmAmountError(cardReader, error);
            }
        });
    }

    @Override
    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        // Progress updates go through the dispatcher as well, so they are delivered in the same
        // context as the result and error callbacks.
        dispatcher.postRunnable(new Runnable() {
            @Override
            public void run() {
                listener.cardReaderProgress(cardReader, progress);
            }
        });
    }
}
