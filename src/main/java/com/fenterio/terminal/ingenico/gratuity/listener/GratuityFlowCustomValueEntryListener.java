/*
 * Receives the outcome of the custom gratuity value entry screen: a typed entry response, or a
 * wrapper error on failure, alongside status updates and a state-finished notice.
 */
package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCustomValueEntryResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the gratuity flow state for custom value entry.
 */
public interface GratuityFlowCustomValueEntryListener {
    void onGratuityCustomValueEntryAvailable(IngenicoGratuityCustomValueEntryResponse customValueEntryResponse);
    void onGratuityCustomValueEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onStateFinished();
    /**
     * Reader progress arrives here, apart from the entry result.
     */
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
