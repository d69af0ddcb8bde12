package com.fenterio.terminal.ingenico.gratuity.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoGratuityValueVerificationOperationListener {
    void onGratuityValueVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onGratuityValueVerificationStarted();
}
