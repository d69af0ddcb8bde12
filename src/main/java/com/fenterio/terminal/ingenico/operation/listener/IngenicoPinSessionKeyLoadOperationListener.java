package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the PIN session key load operation.
 */
public interface IngenicoPinSessionKeyLoadOperationListener {
    void onPinSessionKeyLoadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onPinSessionKeyLoadStarted();
    void onPinSessionKeyLoadSuccess();
}
