/*
 * Declares only start and failure callbacks for the EMV init operation, with the failure carrying
 * the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the EMV init operation.
 */
public interface IngenicoEmvInitOperationListener {
    void onEmvInitFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onEmvInitStarted();
}
