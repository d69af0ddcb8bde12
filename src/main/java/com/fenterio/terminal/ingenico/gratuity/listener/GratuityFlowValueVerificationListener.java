/*
 * Receives the outcome of the gratuity value verification screen: the verification response or a
 * wrapper error, with status updates and a state-finished notice.
 */
package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityValueVerificationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the gratuity flow state for value verification.
 */
public interface GratuityFlowValueVerificationListener {
    void onGratuityValueVerificationAvailable(IngenicoGratuityValueVerificationResponse valueVerificationResponse);
    void onGratuityValueVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    /**
     * Takes no arguments, so any result comes only through the response or failure callbacks.
     */
    void onStateFinished();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
