package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoChangeLanguageOperationListener {
    void onChangeLanguageFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onChangeLanguageStarted();
}
