/*
 * Cardholder verification callbacks on top of TransactionFlowListener. They report success,
 * failure with the wrapper error and a flag, a signature requirement with its reason, and the
 * captured signature data.
 */
package com.fenterio.terminal.ingenico.transaction.listener;

import com.fenterio.terminal.ingenico.IngenicoSignatureRequestReason;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

/**
 * Listener of the transaction flow state for cardholder verification.
 */
public interface TransactionFlowCardholderVerificationListener extends TransactionFlowListener {
    /**
     * The boolean tells the listener whether the error is marked as external.
     */
    void onCardholderVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError, boolean isExternalError);
    void onCardholderVerificationSuccess();
    void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse signatureCaptureResponse);
    void onSignatureRequired(IngenicoSignatureRequestReason signatureRequestReason);
}
