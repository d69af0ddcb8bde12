package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for EMV auth request.
 */
public interface TransactionFlowEmvAuthRequestListener extends TransactionFlowListener {
    void onEmvAuthRequestDataAvailable(IngenicoEmvAuthorizationRequest emvAuthorizationRequest);
    void onEmvAuthRequestFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
