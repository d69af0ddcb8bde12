/*
 * Change language callbacks on top of TransactionFlowListener: success carries the change language
 * response, and failure carries the wrapper error.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoChangeLanguageResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for change language.
 */
public interface TransactionFlowChangeLanguageListener extends TransactionFlowListener {
    void onChangeLanguageFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onChangeLanguageSuccess(IngenicoChangeLanguageResponse response);
}
