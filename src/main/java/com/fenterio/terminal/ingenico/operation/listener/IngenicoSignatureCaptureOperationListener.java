/*
 * Start and failure callbacks for the signature capture operation, with the failure carrying the
 * wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the signature capture operation.
 */
public interface IngenicoSignatureCaptureOperationListener {
    void onSignatureCaptureFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSignatureCaptureStarted();
}
