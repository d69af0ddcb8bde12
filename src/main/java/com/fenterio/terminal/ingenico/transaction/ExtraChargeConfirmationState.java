/*
 * Drives the on-device confirmation of a surcharge or service fee and the optional ZIP entry that
 * follows it, turning terminal replies into listener callbacks. start() passes the lookup outcome,
 * base amount and listener to an IngenicoOperation, which begins the prompt. Replies then come
 * back through handleRbaMessage. A form-entry reply (M24) becomes accept, change card or failure,
 * and a numeric-input reply (M21) delivers the entered AVS value or a cancel. Every field is final
 * and set in the constructor, so the listener alone carries the flow forward.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoNumericInputExitStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoShowFormExitStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoExtraChargeConfirmationOperationListener;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ExtraChargeConfirmationState extends TransactionState {

    private final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome;
    private final ECLMoney transactionBaseAmount;
    private final IngenicoOperation operation;
    private final IngenicoExtraChargeConfirmationOperationListener confirmationListener;
    /**
     * Handed back to the listener on accept or change card, so the processor continues from the
     * state that started the lookup rather than from this one.
     */
    private final TransactionState initiatingState;
    /**
     * Reported with every M21 reply, both entered values and cancels, so the listener can tell
     * which field the entry was for.
     */
    private final ECLAVSField avsField;

    ExtraChargeConfirmationState(final TransactionState theInitiatingState,
                                 final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
                                 final ECLMoney transactionBaseAmount,
                                 final IngenicoRbaWrapper theWrapper,
                                 final IngenicoExtraChargeConfirmationOperationListener extraChargeConfirmationOperationListener,
                                 final ECLAVSField eclavsField) {
        this.initiatingState = theInitiatingState;
        this.extraChargeLookupOutcome = extraChargeLookupOutcome;
        this.transactionBaseAmount = transactionBaseAmount;
        // Each confirmation state gets its own operation bound to the wrapper; nothing else uses
        // it.
        this.operation = new IngenicoOperation(theWrapper);
        this.confirmationListener = extraChargeConfirmationOperationListener;
        this.avsField = eclavsField;
    }

    @Override
    public TransactionStateType getStateType() {
        // The outcome must be non-null here. CREDIT_SURCHARGE gives SURCHARGE_CONFIRMATION, and
        // every other type gives SERVICE_FEE_CONFIRMATION.
        return extraChargeLookupOutcome.extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ?
                TransactionStateType.SURCHARGE_CONFIRMATION : TransactionStateType.SERVICE_FEE_CONFIRMATION;
    }

    @Override
    public boolean terminatesEmv() {
        return true;
    }

    @Override
    public void start() {
        startConfirmation();
    }

    @Override
    public void handleRbaMessage(final MESSAGE_ID messageId) {
        if (messageId == MESSAGE_ID.M24_FORM_ENTRY) {
            // The exit type says how the form closed; the pressed key is read only once the exit
            // type maps to SUCCESS.
            final String exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
            final IngenicoShowFormExitStatus exitStatus = IngenicoShowFormExitStatus.getExitStatusById(exitStatusId);
            switch (exitStatus) {
                case SUCCESS:
                    final String keyId = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);
                    // A switch on a String throws NullPointerException if the key id is null. "Y"
                    // accepts the charge and "N" asks for a card change, and these two reach the
                    // listener only when one is set. Any other key is treated as an invalid
                    // prompt.
                    switch (keyId) {
                        case "Y":
                            if (confirmationListener != null) {
                                confirmationListener.onExtraChargeConfirmationAccepted(initiatingState, extraChargeLookupOutcome);
                            }
                            break;
                        case "N":
                            if (confirmationListener != null) {
                                confirmationListener.onExtraChargeConfirmationChangeCard(initiatingState);
                            }
                            break;
                        default:
                            confirmationListener.onExtraChargeConfirmationFailure(IngenicoRbaWrapperError.ShowFormError.InvalidPrompt);
                    }
                    break;
                case TIME_OUT:
                    // A form timeout ends the confirmation with Timeout; every other non-success
                    // exit is reported as InvalidPrompt.
                    confirmationListener.onExtraChargeConfirmationFailure(IngenicoRbaWrapperError.ShowFormError.Timeout);
                    break;
                default:
                    confirmationListener.onExtraChargeConfirmationFailure(IngenicoRbaWrapperError.ShowFormError.InvalidPrompt);
            }
        } else if (messageId == MESSAGE_ID.M21_NUMERIC_INPUT) {
            final String exitStatusIdResp = RbaOperation.getStringParam(PARAMETER_ID.P21_RES_EXIT_TYPE);
            final IngenicoNumericInputExitStatus exitStatusNumericInput = IngenicoNumericInputExitStatus.getExitStatusById(exitStatusIdResp);
            // Only these two exit statuses count as an entry. Every other numeric-input exit is
            // reported to the listener as a cancel of the AVS field.
            if (exitStatusNumericInput == IngenicoNumericInputExitStatus.ENTER_PRESSED
                    || exitStatusNumericInput == IngenicoNumericInputExitStatus.INPUT_BASE64_ENCODED) {
                String numericInput = RbaOperation.getStringParam(PARAMETER_ID.P21_RES_INPUT_DATA);
                // For base64-encoded input the data parameter is decoded before it is passed
                // to the listener.
                if (exitStatusNumericInput == IngenicoNumericInputExitStatus.INPUT_BASE64_ENCODED
                        && numericInput != null) {
                    // Base64.getDecoder().decode throws IllegalArgumentException on malformed
                    // input. A null data parameter skips decoding and reaches the listener as
                    // null, and the processor then prompts again.
                    numericInput = new String(Base64.getDecoder().decode(numericInput), StandardCharsets.UTF_8);
                }
                confirmationListener.onAvsFieldRetrieved(avsField, numericInput);
            } else {
                confirmationListener.onRetrieveAvsFieldCancel(avsField);
            }
        } else {
            // Any other message is only logged, and the state stays as it is.
            logUnhandledRbaMessage(messageId);
        }
    }

    private void startConfirmation() {
        // The listener also goes to the operation, not only to handleRbaMessage, so the operation
        // can report to it directly.
        operation.startExtraChargeConfirmation(extraChargeLookupOutcome, transactionBaseAmount, confirmationListener);
    }
}
