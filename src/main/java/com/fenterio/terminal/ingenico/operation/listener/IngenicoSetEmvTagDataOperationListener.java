package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the set EMV tag data operation.
 */
public interface IngenicoSetEmvTagDataOperationListener {
    void onSetEmvTagDataFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetEmvTagDataStarted();
}
