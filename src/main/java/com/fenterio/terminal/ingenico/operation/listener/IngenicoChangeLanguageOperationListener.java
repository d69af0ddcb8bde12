/*
 * Start and failure callbacks for the change language operation, with the failure carrying the
 * wrapper error.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the change language operation.
 */
public interface IngenicoChangeLanguageOperationListener {
    void onChangeLanguageFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onChangeLanguageStarted();
}
