/*
 * EMV auth confirmation callbacks on top of TransactionFlowListener: the EMV authorization
 * confirmation when it is available, or the wrapper error on failure.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for EMV auth confirmation.
 */
public interface TransactionFlowEmvAuthConfirmationListener extends TransactionFlowListener {
    void onEmvAuthConfirmationDataAvailable(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation);
    void onEmvAuthConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError);
}
