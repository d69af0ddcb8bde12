/*
 * Callbacks that an EMV auth request operation uses to report that it started or failed.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoEmvAuthRequestOperationListener {
    void onEmvAuthRequestStarted();
    void onEmvAuthRequestFailure(IngenicoRbaWrapperError rbaWrapperError);
}
