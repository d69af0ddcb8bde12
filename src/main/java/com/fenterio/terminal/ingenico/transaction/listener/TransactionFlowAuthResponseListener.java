package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface TransactionFlowAuthResponseListener extends TransactionFlowListener {
    void onAuthResponseDataAvailable(IngenicoAuthorizationResponse authorizationResponse);
    void onAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
