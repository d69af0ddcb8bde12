/*
 * Drives the gratuity step that asks the cardholder to confirm cancelling. On entry it shows a
 * two-button confirmation form through an IngenicoOperation. When the terminal's form-entry
 * message arrives, it reads the exit status and the pressed key, then reports either a yes/no
 * answer or a mapped error to the flow listener. Failures and the started status raised by the
 * operation itself go to the same listener. start must run before onEnter, because
 * showConfirmation uses the operation that start creates.
 */
package com.fenterio.terminal.ingenico.gratuity;

import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGenericConfirmationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCancellationConfirmationResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowCancellationConfirmationListener;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoGenericConfirmationOperationListener;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

public class CancellationConfirmationState extends GratuityState implements IngenicoGenericConfirmationOperationListener {

    private GratuityFlowCancellationConfirmationListener listener;
    private IngenicoOperation operation;

    public CancellationConfirmationState() {
        listener = null;
        operation = null;
    }

    /**
     * Stores the listener and builds a fresh IngenicoOperation that calls back into this state.
     * Calling it again replaces both.
     */
    public void start(IngenicoRbaWrapper theWrapper, GratuityFlowCancellationConfirmationListener gratuityFlowCancellationConfirmationListener) {
        listener = gratuityFlowCancellationConfirmationListener;
        operation = new IngenicoOperation(theWrapper);
        operation.setGenericConfirmationListener(this);
    }

    @Override
    public GratuityFlowState getState() {
        return GratuityFlowState.CANCELLATION_CONFIRMATION;
    }

    @Override
    public void onEnter() {
        showConfirmation();
    }

    @Override
    public void handleMessage(MESSAGE_ID messageId) {
        // Only M24 form-entry messages are handled, and their response fields are read through
        // RbaOperation's static getStringParam.
        if (messageId == MESSAGE_ID.M24_FORM_ENTRY) {
            String exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
            IngenicoShowFormExitStatus exitStatus = IngenicoShowFormExitStatus.getExitStatusById(exitStatusId);

            if (exitStatus == IngenicoShowFormExitStatus.SUCCESS) {
                String keyId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);

                // Key "R" confirms cancellation (true), while "L" and the ESC control character
                // "\033" both answer false. Any other key id, or null, sends nothing to the
                // listener.
                if ("R".equalsIgnoreCase(keyId)) {
                    listener.onGratuityCancellationConfirmationAvailable(new IngenicoGratuityCancellationConfirmationResponse(true));
                } else if ("L".equalsIgnoreCase(keyId)) {
                    listener.onGratuityCancellationConfirmationAvailable(new IngenicoGratuityCancellationConfirmationResponse(false));
                } else if ("\033".equalsIgnoreCase(keyId)) {
                    listener.onGratuityCancellationConfirmationAvailable(new IngenicoGratuityCancellationConfirmationResponse(false));
                }
            }
            else if (!"8".equals(exitStatusId)){
                IngenicoRbaWrapperError error = IngenicoRbaErrorMapper.convertShowFormErrorToWrapperError(exitStatus);
                listener.onGratuityCancellationConfirmationFailure(error);
            }
        } else {
            logUnhandledMessage(messageId);
        }
    }

    /**
     * Requests a confirmation form using the prompt and button identifiers below. The answer
     * arrives later through handleMessage, not from this call.
     */
    private void showConfirmation() {
        final IngenicoGenericConfirmationRequest confirmationRequest = new IngenicoGenericConfirmationRequest();

        confirmationRequest.setPromptIdOrText("378");
        confirmationRequest.setButtonNegative("136");
        confirmationRequest.setButtonPositive("135");

        operation.startGenericConfirmation(confirmationRequest);
    }

    /**
     * Errors raised while starting the operation go straight to the listener, through the same
     * callback used for form-entry failures in handleMessage.
     */
    @Override
    public void onGenericConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onGratuityCancellationConfirmationFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onGenericConfirmationStarted() {
        listener.onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_CANCELLATION_CONFIRMATION_STARTED);
    }

}
