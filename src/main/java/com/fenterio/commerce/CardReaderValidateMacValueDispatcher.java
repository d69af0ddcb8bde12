/*
 * Relays MAC value validation results, errors and progress to one listener, posting each call to
 * the ECLDispatcher.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderValidateMacValueDispatcher implements ECLCardReaderValidateMacValueListener {

    ECLDispatcher dispatcher;
    ECLCardReaderValidateMacValueListener listener;

    CardReaderValidateMacValueDispatcher(ECLCardReaderValidateMacValueListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderValidatedMacValue(final ECLCardReaderInterface cardReader, final boolean hasValidMacValue) {
        // hasValidMacValue is a primitive captured at call time, so the listener gets the value as
        // it was when reported.
        dispatcher.postRunnable(() -> listener.cardReaderValidatedMacValue(cardReader, hasValidMacValue));
    }

    public void cardReaderValidateMacValueError(final ECLCardReaderInterface cardReader, final ECCError error) {
        // listener is not null-checked, so a null listener makes the runnable throw
        // NullPointerException when it runs.
        dispatcher.postRunnable(() -> listener.cardReaderValidateMacValueError(cardReader, error));
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> listener.cardReaderProgress(cardReader, progress));
    }

}
