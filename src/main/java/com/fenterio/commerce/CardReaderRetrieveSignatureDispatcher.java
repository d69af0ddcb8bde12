/*
 * Passes signature capture results, errors and progress to one listener, with each call wrapped in
 * a runnable posted to the ECLDispatcher.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderRetrieveSignatureDispatcher implements ECLCardReaderRetrieveSignatureListener {

    ECLDispatcher dispatcher;
    ECLCardReaderRetrieveSignatureListener listener;

    CardReaderRetrieveSignatureDispatcher(ECLCardReaderRetrieveSignatureListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderProvidedSignature(final ECLCardReaderInterface cardReader, final ECLSignatureData signatureData) {
        // signatureData is not copied: once the runnable runs, the listener receives the same
        // object the reader supplied.
        dispatcher.postRunnable(() -> listener.cardReaderProvidedSignature(cardReader, signatureData));
    }

    public void cardReaderRetrieveSignatureError(final ECLCardReaderInterface cardReader, final ECCError error) {
        // listener is not null-checked here, so a null listener makes the runnable throw
        // NullPointerException when it runs.
        dispatcher.postRunnable(() -> listener.cardReaderRetrieveSignatureError(cardReader, error));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

}
