package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoSetEmvTagDataOperationListener {
    void onSetEmvTagDataFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onSetEmvTagDataStarted();
}
