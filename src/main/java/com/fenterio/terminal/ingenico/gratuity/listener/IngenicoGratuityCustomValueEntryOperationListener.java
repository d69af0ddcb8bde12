package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoGratuityCustomValueEntryOperationListener {
    void onGratuityCustomValueEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGratuityCustomValueEntryStarted();
}
