/*
 * Auth response callbacks on top of TransactionFlowListener: the authorization response when it is
 * available, or the wrapper error on failure.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for auth response.
 */
public interface TransactionFlowAuthResponseListener extends TransactionFlowListener {
    void onAuthResponseDataAvailable(IngenicoAuthorizationResponse authorizationResponse);
    void onAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
