package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the gratuity custom value entry operation.
 */
public interface IngenicoGratuityCustomValueEntryOperationListener {
    void onGratuityCustomValueEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGratuityCustomValueEntryStarted();
}
