/*
 * Callbacks for the configuration checker step that checks for session keys. It reports
 * completion, failure with the wrapper error, or the set of session key types it requires, plus
 * status updates and a state-finished notice.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import java.util.EnumSet;

public interface ConfigurationCheckerFlowCheckForSessionKeysListener {
    void onConfigurationCheckerCheckForSessionKeysCompleted();
    void onConfigurationCheckerCheckForSessionKeysFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onConfigurationCheckerCheckForSessionKeysRequiresSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes);
    void onStateFinished();
    void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate);
}
