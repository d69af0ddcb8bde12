/*
 * Receives the outcome of the gratuity quick value selection screen: the selection response, a
 * wrapper error, or a request to switch language, plus status updates and a state-finished notice.
 */
package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityQuickValueSelectionResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the gratuity flow state for quick selection.
 */
public interface GratuityFlowQuickSelectionListener {
    void onGratuityQuickSelectionAvailable(IngenicoGratuityQuickValueSelectionResponse quickValueSelectionResponse);
    void onGratuityQuickSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    /**
     * Has no argument, so the requested language is not passed through this callback.
     */
    void onLanguageChangeRequested();
    void onStateFinished();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
