package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoGratuityQuickValueSelectionOperationListener {
    void onGratuityQuickValueSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGratuityQuickValueSelectionStarted();
}
