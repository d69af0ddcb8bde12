/*
 * Callbacks for loading session keys as one operation. The MAC and PIN keys each get separate
 * start and success notices, and a single failure callback carries the wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the session keys load operation.
 */
public interface IngenicoSessionKeysLoadOperationListener {
    void onMacSessionKeyLoadStarted();
    void onMacSessionKeyLoadSuccess();
    void onPinSessionKeyLoadStarted();
    void onPinSessionKeyLoadSuccess();
    void onSessionKeysLoadFailure(IngenicoRbaWrapperError error);
    void onSessionKeysLoadStarted();
    void onSessionKeysLoadSuccess();
}
