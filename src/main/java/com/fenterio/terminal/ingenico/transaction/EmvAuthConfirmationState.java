/*
 * Supplies the EMV authorization confirmation to the transaction listener, or reports a failure. A
 * confirmation set through setConfirmation is used as is; otherwise one is built from the wrapper
 * when the state starts. An authorized transaction that may not be reversed is passed on without
 * checking its response code. In every other case a response code of ERROR is mapped to a wrapper
 * error and reported as a failure. start(wrapper, listener, ...) must be called before start().
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoConfirmationResponseCode;
import com.fenterio.terminal.ingenico.IngenicoEmvErrorResponseCode;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRequestBuilder;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvAuthConfirmationOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvAuthConfirmationListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvAuthConfirmationState extends TransactionState implements IngenicoEmvAuthConfirmationOperationListener {

    private IngenicoRbaWrapper wrapper;
    private final IngenicoRequestBuilder confirmationFactory = new IngenicoRequestBuilder();
    private TransactionFlowEmvAuthConfirmationListener listener = null;
    private IngenicoEmvAuthorizationConfirmation confirmation = null;
    /**
     * Together with reverseAllowed, decides whether the confirmation's response code is checked
     * before it is passed on.
     */
    private boolean authorized;
    private boolean reverseAllowed;

    public void start(IngenicoRbaWrapper theWrapper, TransactionFlowEmvAuthConfirmationListener transactionFlowEmvAuthConfirmationListener, boolean authorized, boolean isReverseAllowed) {
        listener = transactionFlowEmvAuthConfirmationListener;
        this.wrapper = theWrapper;
        this.authorized = authorized;
        this.reverseAllowed = isReverseAllowed;
    }

    public void setConfirmation(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {
        this.confirmation = emvAuthorizationConfirmation;
    }

    @Override
    public TransactionStateType getStateType() { return TransactionStateType.EMV_TXN_AUTH_CONFIRMATION; }

    @Override
    public void start() {
        processConfirmation(wrapper);
    }

    private void processConfirmation(IngenicoRbaWrapper theWrapper) {
        // Built only when none was injected, so a confirmation supplied through setConfirmation
        // takes precedence.
        if (confirmation == null) {
            confirmation = confirmationFactory.buildEmvAuthorizationConfirmation(theWrapper);
        }
        // Example: authorized true and reverseAllowed false passes the confirmation on even if its
        // code is ERROR. If authorized is false, or reverseAllowed is true, the code is checked
        // first.
        if (authorized && !reverseAllowed) {
            listener.onEmvAuthConfirmationDataAvailable(confirmation);
        } else {
            IngenicoConfirmationResponseCode confirmationResponseCode = confirmation.getConfirmationResponseCode();
            if(confirmationResponseCode == IngenicoConfirmationResponseCode.ERROR) {
                IngenicoEmvErrorResponseCode errorResponseCode = confirmation.getErrorResponseCode();
                // The device's EMV error code is translated into the wrapper's error type before
                // it reaches the listener.
                IngenicoRbaWrapperError error = IngenicoRbaErrorMapper.convertEmvErrorCode(errorResponseCode);
                listener.onEmvAuthConfirmationFailure(error);
            } else {
                listener.onEmvAuthConfirmationDataAvailable(confirmation);
            }
        }
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) { logUnhandledRbaMessage(messageId); }

    /**
     * Nothing is done on start; only a failure is forwarded.
     */
    @Override
    public void onEmvAuthConfirmationStarted() { }

    @Override
    public void onEmvAuthConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) { listener.onEmvAuthConfirmationFailure(ingenicoRbaWrapperError); }

}
