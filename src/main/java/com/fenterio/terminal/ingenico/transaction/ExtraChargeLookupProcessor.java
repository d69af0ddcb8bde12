/*
 * Template for an extra-charge lookup (credit surcharge or service fee) and its on-device
 * confirmation inside a DefaultTransactionFlow. Subclasses supply the lookup and confirmation
 * states and decide what failure, approval, change card and a confirmed charge lead to.
 * startExtraChargeLookup builds and starts the lookup state. That state's request listener
 * forwards the request to the flow listener and advances the flow. The flow later hands the
 * outcome to onExtraChargeLookupOutcome, which reports completion and, when the charge is allowed,
 * installs an ExtraChargeConfirmationState. The state's anonymous listener handles accept, change
 * card, failure and an optional ZIP prompt before processConfirmedExtraCharge runs. An atomic flag
 * records whether EMV state is saved on the reader, so that save, restore and clear are issued
 * only in a matching order.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.CardStatusResponse;
import com.fenterio.terminal.ingenico.EmvAuthorizationConfirmationResponse;
import com.fenterio.terminal.ingenico.EmvAuthorizationRequestResponse;
import com.fenterio.terminal.ingenico.EmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoEmvTransactionStep;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoRestartCardReadReason;
import com.fenterio.terminal.ingenico.IngenicoSaveRestoreStateCommandType;
import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoExtraChargeConfirmationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoNumericInputOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowExtraChargeLookupRequestListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ExtraChargeLookupProcessor {

    final static Logger logger = LoggerFactory.getLogger(DefaultTransactionFlow.class);
    final static CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Set on every outcome delivery, including a null outcome when the lookup returned nothing;
     * onOutcomeReceived sees the new value.
     */
    protected IngenicoExtraChargeLookupOutcome lookupOutcome;
    /**
     * Fallback type for the completion status when the outcome is null.
     */
    ECLExtraChargeType extraChargeType;
    /**
     * The state last returned by createLookupState; null when the lookup was unavailable.
     */
    ExtraChargeLookupState lookupState;
    final DefaultTransactionFlow transactionFlow;
    final IngenicoDefaultTransactionFlowListener transactionFlowListener;
    final IngenicoRbaWrapper wrapper;
    IngenicoEmvAuthorizationResponse emvAuthorizationResponse;
    final TransactionFlowExtraChargeLookupRequestListener lookupRequestListener;
    /**
     * True from a started SAVE until the next started RESTORE or CLEAR. It is toggled in
     * onOperationStarted, not on completion.
     */
    private AtomicBoolean emvStateSaved = new AtomicBoolean(false);

    ExtraChargeLookupProcessor(final DefaultTransactionFlow theTransactionFlow,
                               final IngenicoDefaultTransactionFlowListener theTransactionFlowListener,
                               final IngenicoRbaWrapper theWrapper,
                               final ECLExtraChargeType theExtraChargeType) {
        transactionFlow = theTransactionFlow;
        transactionFlowListener = theTransactionFlowListener;
        wrapper = theWrapper;
        extraChargeType = theExtraChargeType;
        // One listener is shared by every lookup state this processor creates. Once the request
        // data is handed to the flow listener, onStateFinished advances the flow straight away
        // instead of waiting for the outcome.
        lookupRequestListener = new TransactionFlowExtraChargeLookupRequestListener() {
            @Override
            public void onExtraChargeLookupRequestDataAvailable(final IngenicoExtraChargeLookupRequest extraChargeLookupRequest) {
                commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::onExtraChargeLookupRequestDataAvailable");
                transactionFlowListener.onExtraChargeLookupRequestDataAvailable(extraChargeLookupRequest);
                onStateFinished();
            }

            @Override
            public void onStatusUpdate(final IngenicoRbaWrapperStatus status) {
                transactionFlow.sendStatusUpdate(status);
            }

            @Override
            public void onStateFinished() {
                transactionFlow.gotoNextState();
            }
        };
    }

    /**
     * By default every wrapper error is treated as unrecoverable; subclasses can override this.
     */
    boolean isErrorRecoverable(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        return false;
    }

    void onStateStarted() {

    }

    /**
     * Example: outcome null and extraChargeType CREDIT_SURCHARGE sends BIN_LOOKUP_COMPLETED and
     * then calls onLookupFailed. An outcome of type SERVICE_FEE with allowExtraCharge true sends
     * SERVICE_FEE_LOOKUP_COMPLETED, calls onLookupAllowed, then starts the confirmation.
     */
    void onExtraChargeLookupOutcome(
            final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
            final TransactionState currentTransactionState,
            final ECLMoney transactionBaseAmount
    ) {
        commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::onStateExtraChargeLookupOutcome");
        lookupOutcome = extraChargeLookupOutcome;

        // This runs after lookupOutcome is stored and before any status goes out, so subclass
        // hooks see the new outcome.
        onOutcomeReceived();

        transactionFlow.sendStatusUpdate((extraChargeLookupOutcome != null ? extraChargeLookupOutcome.extraChargeLookupType : extraChargeType) == ECLExtraChargeType.CREDIT_SURCHARGE ?
                IngenicoRbaWrapperStatus.BIN_LOOKUP_COMPLETED : IngenicoRbaWrapperStatus.SERVICE_FEE_LOOKUP_COMPLETED);

        // A missing outcome and a disallowed charge are handled the same way, and no confirmation
        // is shown for either.
        if (extraChargeLookupOutcome == null || !extraChargeLookupOutcome.allowExtraCharge) {
            onLookupFailed();
        } else {
            onLookupAllowed();
            startConfirmation(extraChargeLookupOutcome, currentTransactionState, transactionBaseAmount);
        }
    }

    void startConfirmation(final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome, final TransactionState currentTransactionState,
                           final ECLMoney transactionBaseAmount) {

        // Each confirmation gets a fresh listener, so the saved state and outcome below never
        // carry over between confirmations.
        final IngenicoExtraChargeConfirmationOperationListener listener = new IngenicoExtraChargeConfirmationOperationListener() {

            // Kept across the ZIP prompt, because onAvsFieldRetrieved receives only the field and
            // its value. These stay null unless the accept path triggered the prompt.
            TransactionState savedState = null;
            IngenicoExtraChargeLookupOutcome savedOutcome = null;

            @Override
            public void onExtraChargeConfirmationAccepted(final TransactionState initiatingState,
                                                          final IngenicoExtraChargeLookupOutcome ingenicoExtraChargeLookupOutcome) {
                commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::onStateExtraChargeConfirmation::onExtraChargeConfirmationAccepted");
                // The status type comes from the outcome this confirmation was started with, while
                // the ZIP decision and processing use the outcome passed back by the state.
                transactionFlow.sendStatusUpdate(extraChargeLookupOutcome.extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ?
                        IngenicoRbaWrapperStatus.SURCHARGE_CONFIRMATION_ACCEPTED : IngenicoRbaWrapperStatus.SERVICE_FEE_CONFIRMATION_ACCEPTED);
                // Example: a SERVICE_FEE outcome, customized field entry supported and a blank
                // flow ZIP leads to the ZIP prompt. A CREDIT_SURCHARGE outcome goes straight to
                // recording the charge without a ZIP and processing it.
                if (shouldRequestZip(ingenicoExtraChargeLookupOutcome)) {
                    savedState = initiatingState;
                    savedOutcome = ingenicoExtraChargeLookupOutcome;
                    retrieveAvsField(ECLAVSField.CARDHOLDER_ZIP, initiatingState, ingenicoExtraChargeLookupOutcome);
                } else {
                    transactionFlow.setExtraChargeInfo(new ECLExtraChargeInfo(extraChargeLookupOutcome.extraChargeLookupType, extraChargeLookupOutcome.extraChargeAmount));
                    processConfirmedExtraCharge(initiatingState, ingenicoExtraChargeLookupOutcome, wrapper);
                }
            }

            @Override
            public void onExtraChargeConfirmationChangeCard(final TransactionState initiatingState) {
                commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::onStateExtraChargeConfirmation::onExtraChargeConfirmationChangeCard");
                // Changing card is offered only for a credit surcharge, where the flow is flagged
                // and the subclass hook runs. Declining a service fee ends the transaction as
                // cancelled on the device.
                if (extraChargeLookupOutcome.extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE) {
                    transactionFlow.sendStatusUpdate(IngenicoRbaWrapperStatus.SURCHARGE_CONFIRMATION_CHANGE_CARD);
                    transactionFlow.setCardChangeRequested(Boolean.valueOf(true));
                    onChangeCardRequested();
                } else {
                    transactionFlow.endWithFailure(IngenicoRbaWrapperError.CardReadError.CancelledOnDevice, false);
                }
            }

            @Override
            public void onExtraChargeConfirmationFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::onStateExtraChargeConfirmation::onExtraChargeConfirmationFailure" +
                        " -> " + ingenicoRbaWrapperError);
                // Every confirmation failure, including InvalidPrompt and Timeout from the state,
                // ends the whole transaction.
                transactionFlow.endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onExtraChargeConfirmationStarted(final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome) {
                transactionFlow.sendStatusUpdate(extraChargeLookupOutcome.extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ?
                        IngenicoRbaWrapperStatus.SURCHARGE_CONFIRMATION_STARTED : IngenicoRbaWrapperStatus.SERVICE_FEE_CONFIRMATION_STARTED);
            }

            @Override
            public void onRetrieveAvsFieldCancel(final ECLAVSField eclavsField) {
                commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::onStateExtraChargeConfirmation::onRetrieveAvsFieldCancel");
                // Cancelling the ZIP prompt ends the transaction, whereas a numeric-input failure
                // in retrieveAvsField goes on with the charge without a ZIP.
                transactionFlow.endWithFailure(IngenicoRbaWrapperError.NumericInputError.CancelledNumericInputOnDevice, false);
            }

            @Override
            public void onAvsFieldRetrieved(final ECLAVSField eclavsField, final String value) {
                commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::onStateExtraChargeConfirmation::onAvsFieldRetrieved");
                if (eclavsField == ECLAVSField.CARDHOLDER_ZIP) {
                    transactionFlowListener.onStatusUpdate(IngenicoRbaWrapperStatus.ZIP_CODE_ENTERED);
                    if (savedOutcome != null) {
                        // The value is stored on the outcome before it is checked, so a blank
                        // entry also overwrites the outcome's ZIP until a non-blank one replaces
                        // it.
                        savedOutcome.setAvsZip(value);
                    }
                }
                // A null or whitespace-only entry such as "  " prompts again for the same field
                // with the saved state and outcome. This repeats until a non-blank value, a cancel
                // or a failure arrives.
                if(value == null || value.trim().isEmpty()) {
                    retrieveAvsField(eclavsField, savedState, savedOutcome);
                } else {
                    // Relies on savedOutcome set by the accept path. The entered value travels
                    // with the charge info as a third argument.
                    transactionFlow.setExtraChargeInfo(new ECLExtraChargeInfo(savedOutcome.extraChargeLookupType, savedOutcome.extraChargeAmount, value));
                    processConfirmedExtraCharge(savedState, savedOutcome, wrapper);
                }
            }
        };

        ExtraChargeConfirmationState extraChargeConfirmationState = createConfirmationState(currentTransactionState, extraChargeLookupOutcome,
                transactionBaseAmount, wrapper, listener);
        // The flow holds the new state as current before its prompt is started.
        transactionFlow.setCurrentState(extraChargeConfirmationState);
        extraChargeConfirmationState.start();
    }

    /**
     * Runs under the processor's monitor, so resumes cannot overlap each other or
     * startSaveRestoreEmvState, which locks the same monitor.
     */
    synchronized void resumeExtraChargeLookup() {
        startExtraChargeLookup();
    }

    void startExtraChargeLookup() {
        onBeforeStart();
        // The field is assigned inside the condition; a null state means no lookup can run, and
        // the subclass is told through onLookupUnavailable.
        if ((lookupState = createLookupState()) != null) {
            commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::startExtraChargeLookup :: extra charge lookup txn state created");
            // ExtraChargeLookupState.start uses the listener set by configure, so
            // createLookupState or onLookupStateCreated must configure the state before start
            // runs.
            onLookupStateCreated();
            lookupState.start();
        } else {
            onLookupUnavailable();
        }
    }

    protected void onOutcomeReceived() {

    }

    protected void restartCardRead() {
        // Passes a null reason, so handleRestartCardRead must accept one.
        handleRestartCardRead(null);
    }

    /**
     * Returns null by default; subclasses may override.
     */
    DefaultTransactionFlow.CancelAction determineCancelAction(final boolean cancelWithoutWaitingForResponse) {
        commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::doWhatWithCancel returns null");
        return null;
    }

    boolean onEmvAuthorizationResponse(final IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
        // Keeps the response for subclasses and, like the other default EMV hooks below, returns
        // false.
        this.emvAuthorizationResponse = emvAuthorizationResponse;
        return false;
    }

    boolean onEmvRequest(final EmvAuthorizationRequestResponse request) {
        return false;
    }

    boolean onEmvResponse(final EmvAuthorizationConfirmationResponse response) {
        return false;
    }

    boolean onEmvAuthorizationConfirmation(final IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {
        return false;
    }

    boolean onPaymentResponse(final EmvStatusResponse response) {
        return false;
    }

    boolean onEmvTransactionStep(final IngenicoEmvTransactionStep transactionStep) {
        return false;
    }

    void onCardReaderStatus(final CardStatusResponse status) {

    }

    protected void onBeforeStart() {

    }

    void showPredefinedMessage(final IngenicoPredefinedMessageType messageType) {

        final IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
        request.setPredefinedMessageType(messageType);

        // Sent with no listener, so the outcome of showing the message is not observed.
        IngenicoOperation.showPredefinedMessage(wrapper, request, null);
    }

    protected abstract ExtraChargeConfirmationState createConfirmationState(final TransactionState initiatingState, final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
                                                                            final ECLMoney transactionBaseAmount, final IngenicoRbaWrapper wrapper,
                                                                            final IngenicoExtraChargeConfirmationOperationListener confirmationListener);

    /**
     * Called once the extra-charge info is already on the flow, with or without a ZIP, and also
     * after a failed ZIP prompt.
     */
    protected abstract void processConfirmedExtraCharge(final TransactionState initiatingState,
                                                        final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome,
                                                        final IngenicoRbaWrapper wrapper);

    /**
     * restartCardRead calls this with a null reason.
     */
    protected abstract boolean handleRestartCardRead(final IngenicoRestartCardReadReason reason);

    protected abstract ExtraChargeLookupState createLookupState();

    protected abstract void onLookupStateCreated();

    protected abstract void onLookupUnavailable();

    protected abstract void onLookupFailed();

    protected abstract void onLookupAllowed();

    protected abstract void onChangeCardRequested();

    /**
     * Saves the emv state on the card reader if it is not saved yet, shows the
     * approval with surcharge declined screen, then applies the given command
     * to the saved emv state.
     *
     * @see IngenicoSaveRestoreStateCommandType
     */
    void saveAndRestoreEmvState(final IngenicoSaveRestoreStateCommandType commandTypeForSavedEmvState) {
        // Traced with the flag false and RESTORE: SAVE runs and sets the flag when it starts, then
        // RESTORE runs and clears it. If the flag is already true, the SAVE is skipped and the
        // existing saved state is reused.
        startSaveRestoreEmvState(IngenicoSaveRestoreStateCommandType.SAVE);
        IngenicoOperation.displayApprovalWithSurchargeDeclined(wrapper);
        startSaveRestoreEmvState(commandTypeForSavedEmvState);
        // Only RESTORE also sends the resume tag command; CLEAR discards the saved state without
        // resuming.
        if (commandTypeForSavedEmvState == IngenicoSaveRestoreStateCommandType.RESTORE) {
            transactionFlow.sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_SKIP_BUILTIN_SCREEN);
        }
        onSaveRestoreComplete();
    }

    void onSaveRestoreComplete() {
    }

    /**
     * SAVE runs only when nothing is saved, and RESTORE and CLEAR run only when something is; any
     * other command does nothing. A failed operation leaves the flag unchanged.
     */
    synchronized void startSaveRestoreEmvState(final IngenicoSaveRestoreStateCommandType command) {
        boolean perform = false;
        switch (command) {
            case SAVE:
                if (!emvStateSaved.get()) {
                    perform = true;
                }
                break;
            case RESTORE:
            case CLEAR:
                if (emvStateSaved.get()) {
                    perform = true;
                }
                break;
            default:
        }
        if (perform) {
            final IngenicoOperation theOperation = new IngenicoOperation(wrapper);
            theOperation.saveRestoreState(command, new IngenicoOperationListener() {
                @Override
                public void onOperationFailed(final IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                    commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::startSaveRestoreEmvStateOnCardReader::onOperationFailed " + String.valueOf(command));
                }

                @Override
                public void onOperationStarted() {
                    commerceLogger.debug("[INGENICO] - ExtraChargeLookupAndChargeConfirmationProcessor::startSaveRestoreEmvStateOnCardReader::onOperationStarted " + String.valueOf(command));
                    // Toggling is enough here, because each command runs only in the opposite flag
                    // state: SAVE moves false to true, and RESTORE or CLEAR moves true to false.
                    emvStateSaved.set(!emvStateSaved.get());
                }
            });
        }
    }

    /**
     * Entries and cancels arrive through the confirmation state's M21 handling. Only a failure to
     * start the input comes back to this listener, and it records the charge without an AVS value
     * and processes it anyway.
     */
    private void retrieveAvsField(final ECLAVSField eclAvsField, final TransactionState initiatingState,
                                   final IngenicoExtraChargeLookupOutcome ingenicoExtraChargeLookupOutcome) {
        final IngenicoNumericInputOperationListener numericInputOperationListener = new IngenicoNumericInputOperationListener() {
            @Override
            public void onNumericInputFailure(final IngenicoRbaWrapperError error) {
                commerceLogger.error("ExtraChargeLookupAndChargeConfirmationProcessor.retrieveZipCodeFromCardReader - onNumericInputFailure ==> " + error);
                transactionFlow.setExtraChargeInfo(new ECLExtraChargeInfo(ingenicoExtraChargeLookupOutcome.extraChargeLookupType, ingenicoExtraChargeLookupOutcome.extraChargeAmount));
                processConfirmedExtraCharge(initiatingState, ingenicoExtraChargeLookupOutcome, wrapper);
            }

            @Override
            public void onNumericInputStarted() {
                transactionFlowListener.onStatusUpdate(IngenicoRbaWrapperStatus.ZIP_CODE_ENTRY_PROMPTED);
            }
        };

        final IngenicoOperation theOperation = new IngenicoOperation(wrapper);
        theOperation.startAvsInput(eclAvsField, numericInputOperationListener);
    }

    /**
     * Example: a SERVICE_FEE outcome, customized field entry supported and a flow ZIP of null or "
     * " returns true. The same outcome with a flow ZIP of "12345" returns false, and a
     * CREDIT_SURCHARGE outcome always returns false.
     */
    private boolean shouldRequestZip(final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome) {
        boolean showZipScreen = false;

        // dont prompt for zip for credit surcharge txn
        if (extraChargeLookupOutcome.extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE) {
            return false;
        }

        if (!IngenicoConfigurationHelper.getInstance().supportCustomizedFieldEntry()) {
            return false;
        }

        final String avsZipCode = transactionFlow.getTransactionFlowProperties().getAvsZip();
        if(avsZipCode == null || avsZipCode.trim().isEmpty()) {
            showZipScreen = true;
        }
        return showZipScreen;
    }
}
