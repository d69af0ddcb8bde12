/*
 * Delivers the result of setting the reader's daily reboot time, plus progress, to one listener
 * via runnables posted on the ECLDispatcher. Unlike the sibling dispatchers, each of its runnables
 * tolerates a null listener.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class CardReaderSetDailyRebootTimeDispatcher implements ECLCardReaderSetDailyRebootTimeListener {

    ECLDispatcher dispatcher;
    ECLCardReaderSetDailyRebootTimeListener listener;

    CardReaderSetDailyRebootTimeDispatcher(ECLCardReaderSetDailyRebootTimeListener listener, ECLDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    public void cardReaderSetDailyRebootTimeSuccess(final ECLCardReaderInterface cardReader) {
        dispatcher.postRunnable(() -> {
            // The field is read once into a local, so the null check and the call use the same
            // reference even if the field is reassigned meanwhile. A null listener silently drops
            // the event.
            ECLCardReaderSetDailyRebootTimeListener listener = this.listener;
            if(listener != null) listener.cardReaderSetDailyRebootTimeSuccess(cardReader);
        });
    }

    public void cardReaderSetDailyRebootTimeError(final ECLCardReaderInterface cardReader, final ECCError error) {
        dispatcher.postRunnable(() -> {
            ECLCardReaderSetDailyRebootTimeListener listener = this.listener;
            if(listener != null) listener.cardReaderSetDailyRebootTimeError(cardReader, error);
        });
    }

    public void cardReaderProgress(final ECLCardReaderInterface cardReader, final ECLTransactionProgress progress) {
        dispatcher.postRunnable(() -> {
            ECLCardReaderSetDailyRebootTimeListener listener = this.listener;
            if(listener != null) listener.cardReaderProgress(cardReader, progress);
        });
    }

}
