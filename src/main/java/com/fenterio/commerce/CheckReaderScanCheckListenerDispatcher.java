/*
 * Wraps a check-reader scan listener so that its callbacks run through an ECLDispatcher instead of
 * on the caller's thread. Each callback captures its arguments in a runnable and posts it, and the
 * wrapped listener later gets the same values.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.checkreader.ECLCheckData;
import com.fenterio.commerce.datatype.checkreader.ECLCheckScanResult;

import java.util.List;

public class CheckReaderScanCheckListenerDispatcher implements ECLCheckReaderScanCheckListener {
    ECLCheckReaderScanCheckListener listener;
    ECLDispatcher dispatcher;


    CheckReaderScanCheckListenerDispatcher(ECLCheckReaderScanCheckListener listener, ECLDispatcher dispatcher) {
        this.listener = listener;
        this.dispatcher = dispatcher;
    }


    @Override
    public void checkReaderProvidedScanData(List<ECLCheckData> list) {
        // The list reference is captured as is, so changes made to that list before the runnable
        // runs are seen by the listener.
        dispatcher.postRunnable(() -> {
            listener.checkReaderProvidedScanData(list);
        });
    }


    @Override
    public void checkReaderScanDataError(ECLCommerceError error, List<ECLCheckScanResult> list) {
        dispatcher.postRunnable(() -> {
            listener.checkReaderScanDataError(error, list);
        });
    }
}
