/*
 * Callbacks that a numeric input operation uses to report that it started or failed.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

public interface IngenicoNumericInputOperationListener {
  void onNumericInputStarted();
  void onNumericInputFailure(IngenicoRbaWrapperError rbaWrapperError);
}
