/*
 * Top-level configuration checker flow callbacks. They report completion, failure with the wrapper
 * error, a requirement for the given session key types, status updates, and the start and end of
 * an ignored flow.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import java.util.EnumSet;

public interface IngenicoConfigurationCheckerFlowListener {
    void onConfigurationCheckRequiresSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes);
    void onConfigurationCheckerFlowCompleted();
    void onConfigurationCheckerFlowFailed(IngenicoRbaWrapperError error);
    void onIgnoredConfigurationCheckerFlowEnd();
    void onIgnoredConfigurationCheckerFlowStart();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
