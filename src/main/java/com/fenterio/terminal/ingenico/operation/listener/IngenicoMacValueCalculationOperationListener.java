/*
 * Callbacks for the MAC value calculation operation: start, failure with the wrapper error, and a
 * data callback delivering the calculation response.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Callbacks of the MAC value calculation operation.
 */
public interface IngenicoMacValueCalculationOperationListener {
    void onMacValueCalculationDataAvailable(IngenicoMacValueCalculationResponse response);
    void onMacValueCalculationFailure(IngenicoRbaWrapperError error);
    void onMacValueCalculationStarted();
}
