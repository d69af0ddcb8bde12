/*
 * Callbacks for the get status operation: start, failure with the wrapper error, and success
 * delivering the status response.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoGetStatusResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the get status operation.
 */
public interface IngenicoGetStatusOperationListener {
    void onGetStatusFailure(IngenicoRbaWrapperError error);
    void onGetStatusStarted();
    void onGetStatusSuccess(IngenicoGetStatusResponse ingenicoGetStatusResponse);
}
