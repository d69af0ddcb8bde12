/*
 * Configuration checker callbacks on top of TransactionFlowListener: completion, failure with the
 * wrapper error, or a request for the given set of session key types.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import java.util.EnumSet;

/**
 * Listener of the transaction flow state for configuration checker.
 */
public interface TransactionFlowConfigurationCheckerListener extends TransactionFlowListener {
    void onConfigurationCheckerCompleted();
    void onConfigurationCheckerFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError);
    void onConfigurationCheckerRequestsSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes);
}
