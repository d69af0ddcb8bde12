/*
 * Callbacks for the gratuity entry state: the entered gratuity, a failure carrying its wrapper
 * error, or a change-language request, besides the inherited status updates and state end.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for gratuity entry.
 */
public interface TransactionFlowGratuityEntryListener extends TransactionFlowListener {
    void onChangeLanguageRequested();
    void onGratuityEntryAvailable(IngenicoGratuityEntryResponse gratuityEntryResponse);
    void onGratuityEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
