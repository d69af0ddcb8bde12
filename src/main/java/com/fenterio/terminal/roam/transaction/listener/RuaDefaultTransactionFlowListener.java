package com.fenterio.terminal.roam.transaction.listener;

import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.terminal.roam.RuaSignatureRequestReason;
import com.fenterio.terminal.roam.RuaWrapperStatus;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationConfirmation;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.roam.error.RuaWrapperError;

import java.util.List;

/**
 * Events of a transaction run by the default transaction flow.
 */
public interface RuaDefaultTransactionFlowListener {
    void onStatusUpdate(RuaWrapperStatus status);

    void onEmvApplicationSelectionRequired(List<ECLEmvApplication> applications);

    void onEmvAuthRequestDataAvailable(RuaEmvAuthorizationRequest request);

    void onEmvAuthConfirmationDataAvailable(RuaEmvAuthorizationConfirmation confirmation);

    void onAuthRequestDataAvailable(RuaTransactionFlowAuthorizationRequest request);

    void onSignatureRequired(RuaSignatureRequestReason reason);

    void onEmvTransactionCompleted();

    void onEmvTransactionFailed(RuaWrapperError error);

    /** An authorization response came while none was awaited. */
    void onIgnoredAuthResponse();

    /** A start came while a transaction was running. */
    void onIgnoredEmvTransactionStart();

    /** An end came while no transaction was running. */
    void onIgnoredEmvTransactionEnd();
}
