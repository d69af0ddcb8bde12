package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the gratuity quick value selection operation.
 */
public interface IngenicoGratuityQuickValueSelectionOperationListener {
    void onGratuityQuickValueSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGratuityQuickValueSelectionStarted();
}
