package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoEmvAuthConfirmationOperationListener {
    void onEmvAuthConfirmationFailure(IngenicoRbaWrapperError error);
    void onEmvAuthConfirmationStarted();
}
