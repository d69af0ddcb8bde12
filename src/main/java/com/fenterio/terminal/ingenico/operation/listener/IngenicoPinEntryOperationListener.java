/*
 * Declares only start and failure callbacks for the PIN entry operation, with the failure carrying
 * the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the PIN entry operation.
 */
public interface IngenicoPinEntryOperationListener {
    void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onPinEntryStarted();
}
