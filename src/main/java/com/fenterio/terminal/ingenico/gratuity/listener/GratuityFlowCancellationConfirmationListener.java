/*
 * Receives the outcome of the gratuity cancellation confirmation screen: a typed response when it
 * is available, or a wrapper error when the step fails, plus status updates and a state-finished
 * notice.
 */
package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCancellationConfirmationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the gratuity flow state for cancellation confirmation.
 */
public interface GratuityFlowCancellationConfirmationListener {
    void onGratuityCancellationConfirmationAvailable(IngenicoGratuityCancellationConfirmationResponse cancellationConfirmationResponse);
    void onGratuityCancellationConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    /**
     * Carries no data, so any result arrives only through the available or failure callbacks.
     */
    void onStateFinished();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
