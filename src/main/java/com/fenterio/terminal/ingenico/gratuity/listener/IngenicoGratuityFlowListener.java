/*
 * Top-level gratuity flow callbacks: completion delivers the gratuity entry response, and failure
 * delivers the wrapper error. Other callbacks report a language-change request, status updates,
 * and the start and end of an ignored flow.
 */
package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoGratuityFlowListener {
    void onChangeLanguageRequested();
    void onGratuityFlowCompleted(IngenicoGratuityEntryResponse gratuityEntryResponse);
    void onGratuityFlowFailed(IngenicoRbaWrapperError error);
    void onIgnoredGratuityFlowEnd();
    void onIgnoredGratuityFlowStart();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
