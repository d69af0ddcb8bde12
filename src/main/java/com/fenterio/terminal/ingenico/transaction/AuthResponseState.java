/*
 * Presents an authorization outcome on the card reader and forwards it to the flow listener. The
 * flow must call initialize and setAuthorizationResponse before start. Start picks one display:
 * the account balance for a balance inquiry that carries one, a dedicated approval screen when the
 * surcharge was declined, or otherwise a predefined message chosen by the response prompt. After
 * the display, the response is handed to the listener. Operation failures are relayed to the
 * listener unchanged.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLSurchargeStatus;
import com.fenterio.terminal.ingenico.IngenicoAuthorizationResponsePrompt;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoAuthResponseOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowAuthResponseListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class AuthResponseState extends TransactionState implements IngenicoAuthResponseOperationListener {

    // not initialized in constructor
    private IngenicoRbaWrapper wrapper;
    private TransactionFlowAuthResponseListener listener = null;

    /**
     * Supplied by setAuthorizationResponse. presentAuthorizationResponse and
     * isBalanceInquiryWithBalance read it without a null check, so it must be set before start.
     */
    private IngenicoAuthorizationResponse authorizationResponse = null;

    public void initialize(final IngenicoRbaWrapper theWrapper,
                           final TransactionFlowAuthResponseListener transactionFlowAuthResponseListener) {
        listener = transactionFlowAuthResponseListener;
        wrapper = theWrapper;
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.TXN_AUTH_RESPONSE;
    }

    @Override
    public void start() {
        presentAuthorizationResponse();
    }

    @Override
    public void handleRbaMessage(final MESSAGE_ID messageId) {
        logUnhandledRbaMessage(messageId);
    }

    void setAuthorizationResponse(final IngenicoAuthorizationResponse authorizationResponse) {
        this.authorizationResponse = authorizationResponse;
    }

    private void presentAuthorizationResponse() {
        onAuthResponseStarted();

        if (isBalanceInquiryWithBalance()) {
            // balance is displayed on the card reader instead of a predefined message
            IngenicoOperation.showAccountBalance(wrapper, authorizationResponse);
        } else {
            // Cleared only when a dedicated screen has already been shown, so the predefined
            // message is not sent on top of it.
            boolean needToSendDisplayToCardReader = true;
            final IngenicoAuthorizationResponsePrompt responsePrompt = authorizationResponse.getResponsePrompt();
            final IngenicoShowPredefinedMessageRequest showPredefinedMessageRequest = new IngenicoShowPredefinedMessageRequest();
            switch (responsePrompt) {
                case APPROVED:
                    // An approval whose surcharge was declined gets its own display instead of the
                    // plain approved message.
                    if (authorizationResponse.getSurchargeStatus() == ECLSurchargeStatus.DECLINED) {
                        IngenicoOperation.displayApprovalWithSurchargeDeclined(wrapper);
                        needToSendDisplayToCardReader = false;
                    } else {
                        showPredefinedMessageRequest.setPredefinedMessageType(IngenicoPredefinedMessageType.TXN_APPROVED);
                    }
                    break;
                case DECLINED:
                    showPredefinedMessageRequest.setPredefinedMessageType(IngenicoPredefinedMessageType.TXN_DECLINED);
                    break;
                case REENTER_PIN:
                    showPredefinedMessageRequest.setPredefinedMessageType(IngenicoPredefinedMessageType.INVALID_PIN_REENTER);
                    break;
                // Any other prompt leaves no message type set on the request, which is still sent
                // below.
                default: // no match
                    break;
            }
            if (needToSendDisplayToCardReader) {
                IngenicoOperation.showPredefinedMessage(wrapper, showPredefinedMessageRequest, null);
            }
        }
        // Reached on every branch, so the listener receives the response whichever display was
        // chosen.
        listener.onAuthResponseDataAvailable(authorizationResponse);
    }

    @Override
    public void onAuthResponseFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onAuthResponseFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onAuthResponseStarted() {

    }

    private boolean isBalanceInquiryWithBalance() {
        // Both conditions must hold. For example, a balance inquiry whose account balance is null
        // falls back to the prompt-based message.
        return authorizationResponse.getTransactionType() == IngenicoTransactionType.BALANCE_INQUIRY &&
            authorizationResponse.getAccountBalance() != null;
    }
}
