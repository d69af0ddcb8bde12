package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the MAC session key load operation.
 */
public interface IngenicoMacSessionKeyLoadOperationListener {
    void onMacSessionKeyLoadFailure(IngenicoRbaWrapperError error);
    void onMacSessionKeyLoadStarted();
    void onMacSessionKeyLoadSuccess();
}
