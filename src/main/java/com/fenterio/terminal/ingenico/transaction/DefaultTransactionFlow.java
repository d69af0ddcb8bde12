/*
 * Runs one card-payment transaction on a card reader as a state machine. Each begin or start
 * method builds a listener, installs a new TransactionState with setCurrentState and starts it;
 * each listener's onStateFinished calls gotoNextState, which picks the next step from the type of
 * the state that just finished. Public entry points queue Command objects on a
 * CommandResponseQueue that setTransactionFlowListener creates, so that call must come before
 * startTransaction. Reader messages arrive through the inner RbaResponseHandler, which feeds the
 * current state or begins the matching EMV step. Card data, the authorization result and
 * cardholder verification results live in shared fields, and an optional extra charge lookup
 * processor may intercept many events.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMPosAcceptanceDeviceMode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLPinlessDebitPreference;
import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLServiceFeeType;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLSurchargePreference;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.EmvTerminalCvmCapabilityType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.CardReaderModes;
import com.fenterio.terminal.ingenico.CardholderValidationAction;
import com.fenterio.terminal.ingenico.CardholderValidationActions;
import com.fenterio.terminal.ingenico.CardholderValidationFailureAction;
import com.fenterio.terminal.ingenico.CardholderValidationMethod;
import com.fenterio.terminal.ingenico.CardholderValidationOutcome;
import com.fenterio.terminal.ingenico.CardholderValidationResult;
import com.fenterio.terminal.ingenico.CardholderValidationRule;
import com.fenterio.terminal.ingenico.Command;
import com.fenterio.terminal.ingenico.CommandResponseQueue;
import com.fenterio.terminal.ingenico.DefaultResponseHandler;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoAuthorizationResponsePrompt;
import com.fenterio.terminal.ingenico.IngenicoBeepType;
import com.fenterio.terminal.ingenico.IngenicoCardData;
import com.fenterio.terminal.ingenico.IngenicoCardReaderMode;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.IngenicoCardStatus;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoConfirmationResponseCode;
import com.fenterio.terminal.ingenico.IngenicoDeviceState;
import com.fenterio.terminal.ingenico.IngenicoEmvApplicationConfirmedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvApplicationSelectedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvContactlessTransactionStartedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvContactlessTransactionSuspendStep;
import com.fenterio.terminal.ingenico.IngenicoEmvFlowSuspendedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvLanguageSelectedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvOfflinePinEnteredStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoEmvTransactionStep;
import com.fenterio.terminal.ingenico.IngenicoEmvTransactionType;
import com.fenterio.terminal.ingenico.IngenicoEventCallbackHandler;
import com.fenterio.terminal.ingenico.IngenicoManualCardEntryMode;
import com.fenterio.terminal.ingenico.IngenicoNonEmvTag;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoPinData;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaVariables;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoRequestBuilder;
import com.fenterio.terminal.ingenico.IngenicoRestartCardReadReason;
import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;
import com.fenterio.terminal.ingenico.IngenicoSignatureRequestReason;
import com.fenterio.terminal.ingenico.IngenicoSoftResetType;
import com.fenterio.terminal.ingenico.IngenicoTlvDataFactory;
import com.fenterio.terminal.ingenico.IngenicoTransactionFlowSignatureRuleType;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.AmountResponse;
import com.fenterio.terminal.ingenico.CardReadResponse;
import com.fenterio.terminal.ingenico.CardStatusResponse;
import com.fenterio.terminal.ingenico.EmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.EmvAuthorizationConfirmationResponse;
import com.fenterio.terminal.ingenico.EmvAuthorizationRequestResponse;
import com.fenterio.terminal.ingenico.EmvExtApplicationSelectionRequestResponse;
import com.fenterio.terminal.ingenico.EmvInitiationResponse;
import com.fenterio.terminal.ingenico.EmvPreparationResponse;
import com.fenterio.terminal.ingenico.EmvStatusResponse;
import com.fenterio.terminal.ingenico.EmvTerminalCapabilitiesResponse;
import com.fenterio.terminal.ingenico.FormEntryResponse;
import com.fenterio.terminal.ingenico.HardResetResponse;
import com.fenterio.terminal.ingenico.ManualCardEntryResponse;
import com.fenterio.terminal.ingenico.NumericInputResponse;
import com.fenterio.terminal.ingenico.OfflineResponse;
import com.fenterio.terminal.ingenico.PanDetails;
import com.fenterio.terminal.ingenico.PinEntryResponse;
import com.fenterio.terminal.ingenico.SignatureResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoChangeLanguageResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTerminalCapabilities;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTransactionPreparation;
import com.fenterio.terminal.ingenico.dto.IngenicoExtAccountTypeSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtPaymentTypeSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowAuthorizationRequestBase;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowProperties;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowSignatureRule;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetEmvTagDataOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoTerminalSoftResetOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowAccountTypeSelectionListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowAuthRequestListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowAuthResponseListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowCardReadListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowCardholderVerificationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowChangeLanguageListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowConfigurationCheckerListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvAuthConfirmationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvAuthRequestListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvAuthResponseListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvExtApplicationSelectionRequestListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvExtApplicationSelectionResponseListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvInitListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTerminalCapabilitiesListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTransactionCompletedListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTransactionFailedListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvTransactionPreparationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowGratuityEntryListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowPaymentTypeSelectionListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowPinEntryListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowSetTransactionAmountListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowSetTransactionPaymentTypeListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowSetTransactionTypeListener;
import com.fenterio.terminal.ingenico.util.EmvCapabilityParser;
import com.fenterio.terminal.ingenico.util.HexDataUtil;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;
import com.fenterio.terminal.ingenico.util.MoneyFormatUtil;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field below belongs to a single transaction. Once finishTransaction has run,
 * commandResponseQueue is null, so later public calls only log "no processor for command" until
 * setTransactionFlowListener builds a new queue.
 */
public class DefaultTransactionFlow extends EmptyTransactionState {

    private static final Logger logger = LoggerFactory.getLogger(DefaultTransactionFlow.class);

    /**
     * Wraps the slf4j logger; all logging in this class goes through this wrapper.
     */
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Written from each card read message in RbaResponseHandler.handleCardRead, separately from
     * cardData. The contact, proximity and quick chip decisions in the EMV paths read this field,
     * and clearCardSource sets it back to null.
     */
    private IngenicoCardSource cardSource;
    /**
     * Volatile because it is written through setTransactionPreparationResponseReceived from
     * outside the flow. isSwipeWithPreparation and isPreparationResponsePending read it, and
     * handleEmvAuthConfirmationFailure clears it before restarting the read in EMV mode.
     */
    private volatile boolean transactionPreparationResponseReceived;
    /**
     * Set to true by putCardReaderInReadyToStartModeAndThenSetTransactionTypeForEmvCardRead and by
     * resetEmvWithoutTransaction, and not cleared anywhere in this class; isEmvModeEnabled exposes
     * it.
     */
    private boolean emvModeEnabled;
    /**
     * Raised by restartCardRead, handleContactlessStatus and beginEmvAuthRequest.
     * RbaResponseHandler.handleEmvAuthorizationConfirmation consumes and clears it, then removes
     * the card or resets EMV instead of continuing with the authorization.
     */
    private boolean restartCardRead;
    /**
     * When non-null, this processor is asked first about EMV status, authorization requests and
     * responses, confirmations, card status, restarts, errors and cancel decisions; for most of
     * these a true answer stops the default handling. It is replaced when a new lookup begins and
     * set to null before a fresh EMV read starts.
     */
    private ExtraChargeLookupProcessor extraChargeLookupProcessor;
    /**
     * Read and replaced in one step by getAndSetDisplayTransactionApprovalWithSurchargeDeclined,
     * and overwritten by setDisplayApprovalWithSurchargeDeclined.
     */
    private boolean displayApprovalWithSurchargeDeclined;
    /**
     * Stored only inside the command queued by startTransaction. Most methods dereference it
     * without a null check, so they need that command to have run first.
     */
    private IngenicoTransactionFlowProperties transactionFlowProperties;
    private IngenicoRbaWrapper rbaWrapper;
    /**
     * Null until setTransactionFlowListener runs and null again after finishTransaction;
     * runCommand checks it before queueing.
     */
    private CommandResponseQueue commandResponseQueue = null;
    /**
     * Used by processEmvAuthRequest to merge the authorization request TLV with the TLV kept from
     * EMV preparation.
     */
    private final IngenicoTlvDataFactory tlvDataFactory = new IngenicoTlvDataFactory();
    private final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();

    /**
     * Runs for every EMV status message and does not compare with lastEmvStatusResponse, so
     * repeated status messages at a PIN step emit PIN_ENTRY_STARTED each time.
     */
    private void sendPinEntryStatusIfNeeded(IngenicoEmvTransactionStep transactionStep) {
        switch (transactionStep) {
            case ONLINE_PIN_ENTRY:
            case OFFLINE_PIN_ENTRY:
                sendStatusUpdate(IngenicoRbaWrapperStatus.PIN_ENTRY_STARTED);
                break;
            default:
                break;
        }
    }

    /**
     * Set by setTransactionFlowListener. sendStatusUpdate and notifyLanguageChanged tolerate null,
     * but the other callbacks dereference it directly.
     */
    private IngenicoDefaultTransactionFlowListener flowListener = null;
    /**
     * Starts as NotStartedState, so the first startTransaction command asks a real state whether
     * it is cancelable; every begin method replaces it through setCurrentState.
     */
    private TransactionState currentState = new NotStartedState();

    /**
     * Working set of reader modes built from the flow properties. Fallback, EMV mode, JCB refund
     * handling and removeCardReaderMode edit it, and resetCardReaderModes rebuilds it from the
     * configured modes.
     */
    private CardReaderModes cardReaderModes = null; // set when needed
    /**
     * TLV from EMV preparation. Null means no preparation data arrived; for a quick chip card that
     * selects the quick chip path in isQuickChipWithoutTlv. It is also where isJcbRefund reads the
     * provider.
     */
    private IngenicoTlvData tlvData = null;

    /**
     * Set from the authorization response and cleared when beginEmvAuthConfirmation requests a
     * reversal. After confirmation it decides between cardholder verification and completion.
     */
    private boolean authApproved = false;
    private IngenicoCardData cardData = null;
    private IngenicoPaymentType paymentType = null;
    private IngenicoAccountType accountType = null;
    private IngenicoPinData pinData = null;
    private IngenicoAuthorizationResponse authorizationResponse = null;
    /**
     * Confirmation kept before the authorization request on the quick chip path, or built locally
     * for a money transfer. When it is present, beginEmvAuthResponse skips the response state and
     * goes straight to confirmation.
     */
    private IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation = null;

    /**
     * Filled from the card CVM data in processEmvAuthRequest, synthesized for signatures in
     * handleAuthResponse, or filled late by applyCvmFromConfirmation. Cardholder verification
     * reads the outcome.
     */
    private CardholderValidationActions cardholderValidationActions = null;
    private CardholderValidationOutcome cardholderValidationOutcome = null;
    /**
     * Previous EMV status, used to emit selection, language and offline PIN updates only when a
     * value changes. It is null before the first status, so the first status emits all of them.
     */
    private IngenicoEmvStatusResponse lastEmvStatusResponse = null;

    // BEGIN Use Case Switches
    private boolean chipCardRead = false;
    /**
     * Null until the gratuity state reports an amount, and a failed gratuity entry leaves it null.
     * The authorization builders then substitute zero in the base amount's currency.
     */
    private ECLMoney gratuityAmount = null;
    /**
     * Set by extra charge processors through setExtraChargeInfo and copied into both kinds of
     * authorization request; null when no lookup ran.
     */
    private ECLExtraChargeInfo extraChargeInfo = null;
    /**
     * Raised by the card read or gratuity listener. gotoNextState checks it after those states,
     * and startChangeLanguage clears it first so that returning to the initiating state does not
     * loop back into a language change.
     */
    private boolean changeLanguageRequested = false;


    // END Use Case Switches

    // store options during state flow for resumption when needed
    private Map<String, Object> resumeAttributes = null; // many are state-specific attributes


    // guards the creation of the extra charge lookup state
    private final Object stateLock = new Object();

    /**
     * Starts true and is cleared when beginEmvAuthRequest starts an authorization request state.
     * After that, a confirmation failure with CardNotSupported or CardDataInvalid ends the
     * transaction instead of falling back to swipe.
     */
    boolean fallbackAllowed = true;

    /**
     * Set by sendStatusUpdate whenever CARD_REMOVE_PROMPTED goes out; volatile because outside
     * callers read and reset it through the public accessors.
     */
    private volatile boolean cardRemovedPromptSent = false;
    private final IngenicoEventCallbackHandler eventCallbackHandler;

    /**
     * Only stores the handler; the command queue is registered with it later, in
     * setTransactionFlowListener.
     */
    public DefaultTransactionFlow(IngenicoEventCallbackHandler ingenicoEventCallbackHandler) {
        this.eventCallbackHandler = ingenicoEventCallbackHandler;
    }

    boolean isEmvModeEnabled() {
        return emvModeEnabled;
    }

    /**
     * True until the preparation response is reported, and true again after
     * handleEmvAuthConfirmationFailure clears the flag on a swipe restart.
     */
    boolean isPreparationResponsePending() {
        return !transactionPreparationResponseReceived;
    }

    /**
     * Needs cardReaderModes, so the flow properties must already be set. The boolean tells the
     * modes whether SWIPE is among the configured modes, and refunds use their own fallback rule.
     */
    void applyFallbackReaderModes() {
        if (getTransactionType().isRefund()) {
            cardReaderModes.inRefundFallback(transactionFlowProperties.getSupportedCardReaderModes().isIncluded(IngenicoCardReaderMode.SWIPE));
        } else {
            cardReaderModes.inFallback(transactionFlowProperties.getSupportedCardReaderModes().isIncluded(IngenicoCardReaderMode.SWIPE));
        }
    }

    IngenicoTransactionFlowProperties getTransactionFlowProperties() {
        return transactionFlowProperties;
    }

    void clearCardSource() {
        this.cardSource = null;
    }

    /**
     * States and operations created later take the wrapper from this field, so it must be set
     * before startTransaction.
     */
    public void setIngenicoRbaWrapper(IngenicoRbaWrapper theWrapper) {
        this.rbaWrapper = theWrapper;
    }

    /**
     * Must run before startTransaction, because runCommand drops commands while the queue is null.
     * Each call builds a fresh queue with a new RbaResponseHandler and registers it, and
     * finishTransaction unregisters only the queue held at that time.
     */
    public void setTransactionFlowListener(IngenicoDefaultTransactionFlowListener defaultTransactionFlowListener) {
        this.flowListener = defaultTransactionFlowListener;
        commandResponseQueue = new CommandResponseQueue(new RbaResponseHandler());
        eventCallbackHandler.registerProcessor(commandResponseQueue);
    }

    /**
     * isSwipeWithPreparation reads this value when a confirmation fails, to tell a swipe that
     * already received preparation data apart from other failures.
     */
    public void setTransactionPreparationResponseReceived(boolean preparationResponseReceived) {
        this.transactionPreparationResponseReceived = preparationResponseReceived;
    }

    /**
     * The unsupported-type check runs on the caller's thread and can end the transaction at once.
     * Otherwise the properties are stored only when the queued command runs and the current state
     * reports isCancelable; a non-cancelable state makes the listener report an ignored start.
     */
    public void startTransaction(IngenicoTransactionFlowProperties transactionFlowProperties) {
        IngenicoRbaWrapperError error = checkUnsupportedTransaction(transactionFlowProperties);
        if (error != null) {
            endWithFailure(error, false);
            return;
        }
        Command command = () -> {
            if (currentState.isCancelable()) {
                setTransactionFlowProperties(transactionFlowProperties);
                // The start status goes out before the card removal check, so the listener sees
                // the start even when a card is still inserted and the flow then fails.
                sendStatusUpdate(IngenicoRbaWrapperStatus.CARD_READER_TRANSACTION_STARTED);
                startCardRemovalVerification();
            } else {
                flowListener.onIgnoredEmvTransactionStart();
            }
        };
        runCommand(command);
    }

    /**
     * Not queued, unlike the other entry points. With a reason, an active extra charge processor
     * may take over the restart itself; with a null reason, or one the processor does not handle,
     * the flag is raised and the current state decides how to restart.
     */
    public void restartCardRead(IngenicoRestartCardReadReason restartCardReadReason, IngenicoRbaWrapperError error) {
        boolean handled = false;
        if (restartCardReadReason != null) {
            ExtraChargeLookupProcessor processor = extraChargeLookupProcessor;
            if (processor != null) {
                handled = processor.handleRestartCardRead(restartCardReadReason);
            }
        }
        if (!handled) {
            setRestartCardRead(true);
            // The current state receives the whole flow, so it can read shouldRestartCardRead and
            // call back into the package-private methods.
            currentState.handleTransactionFlow(this);
        }
    }

    /**
     * Runs on the queue. A retryable state first gets handleError. A state that allows card change
     * instead gets an UNKNOWN authorization response, so the EMV response path continues.
     * Otherwise the flow fails with externalError true, unless the extra charge processor calls
     * the error recoverable. Non-retryable states only report the call as ignored.
     */
    public void endTransactionWithError(IngenicoRbaWrapperError error) {
        Command command = () -> {
            if (currentState.isRetryable()) {
                if (currentState.handleError(error)) {
                    return;
                }
                if (currentState.isChangeCardAllowed()) {
                    commerceLogger.debug("endTransactionWithError - current state expects auth response - send an empty one");
                    beginEmvAuthResponse(new IngenicoEmvAuthorizationResponse(ECLTransactionAuthorizationResult.UNKNOWN));
                } else {
                    ExtraChargeLookupProcessor processor = extraChargeLookupProcessor;
                    if (processor == null || !processor.isErrorRecoverable(error)) {
                        endWithFailure(error, true);
                    }
                }
            } else {
                flowListener.onIgnoredEmvTransactionEnd();
            }
        };
        runCommand(command);
    }

    /**
     * Queued and gated on currentState.isInterruptible(); processExtraChargeLookupOutcome then
     * passes the outcome to the extra charge processor.
     */
    public void handleExtraChargeLookupOutcome(IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome) {
        Command command = () -> {
            if (currentState.isInterruptible()) {
                processExtraChargeLookupOutcome(extraChargeLookupOutcome);
            } else {
                flowListener.onIgnoredExtraChargeLookupOutcome();
            }
        };
        runCommand(command);
    }

    /**
     * Queued and gated on currentState.isBlocking(); an accepted response starts its own response
     * state.
     */
    public void sendEmvApplicationSelectionResponse(IngenicoEmvExtApplicationSelectionResponse emvExtApplicationSelectionResponse) {
        Command command = () -> {
            if (currentState.isBlocking()) {
                beginEmvExtApplicationSelectionResponse(emvExtApplicationSelectionResponse);
            } else {
                flowListener.onIgnoredEmvExtApplicationSelectionResponse();
            }
        };
        runCommand(command);
    }

    /**
     * Queued and gated on currentState.requiresCardPresent(); the current state itself consumes
     * the external payment type choice.
     */
    public void sendPaymentTypeSelectionResponse(IngenicoExtPaymentTypeSelectionResponse response) {
        Command command = () -> {
            if (currentState.requiresCardPresent()) {
                currentState.handleExtResponse(response);
            } else {
                flowListener.onIgnoredExtPaymentTypeSelectionResponse();
            }
        };
        runCommand(command);
    }

    /**
     * Queued and gated on currentState.isConfirmationRequired(); the current state consumes the
     * external account type choice.
     */
    public void sendAccountTypeSelectionResponse(IngenicoExtAccountTypeSelectionResponse response) {
        Command command = () -> {
            if (currentState.isConfirmationRequired()) {
                currentState.handleExtResponse(response);
            } else {
                flowListener.onIgnoredExtAccountTypeSelectionResponse();
            }
        };
        runCommand(command);
    }

    /**
     * Queued and gated on currentState.isSurchargeApplicable(). A quick chip card without
     * preparation TLV already holds its confirmation, so handleEmvAuthResponse applies the
     * response to it; every other card starts the response state.
     */
    public void sendEmvAuthResponse(IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
        Command command = () -> {
            if (currentState.isSurchargeApplicable()) {
                if (isQuickChipWithoutTlv()) {
                    handleEmvAuthResponse(emvAuthorizationResponse);
                } else {
                    beginEmvAuthResponse(emvAuthorizationResponse);
                }
            } else {
                flowListener.onIgnoredAuthResponse();
            }
        };
        runCommand(command);
    }

    /**
     * No state check guards this entry point: the queued command starts the non-EMV authorization
     * response state whatever state is current.
     */
    public void sendAuthResponse(IngenicoAuthorizationResponse authorizationResponse) {
        Command command = () -> {
            startAuthResponse(authorizationResponse);
        };
        runCommand(command);
    }

    /**
     * Only emits CARD_REMOVE_PROMPTED for contact chip sources and does not move the state
     * machine. The reader message with the same name is handled separately in RbaResponseHandler.
     */
    public void handleEmvAuthorizationConfirmation(EmvAuthorizationConfirmationResponse response) {
        if (cardSource == IngenicoCardSource.CHIP_CONTACT || cardSource == IngenicoCardSource.QUICK_CHIP_CONTACT) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.CARD_REMOVE_PROMPTED);
        }
    }

    /**
     * The first build writes a filled-in mode set back into the properties, with defaults
     * replacing a null or empty set. The second build, from those filled properties, gives the
     * separate working object that fallback and removeCardReaderMode edit.
     */
    private void setTransactionFlowProperties(IngenicoTransactionFlowProperties transactionFlowProperties) {
        this.transactionFlowProperties = transactionFlowProperties;
        if (transactionFlowProperties != null) {
            transactionFlowProperties.setSupportedCardReaderModes(buildCardReaderModes(transactionFlowProperties));
            cardReaderModes = buildCardReaderModes(transactionFlowProperties);
        }
    }

    /**
     * For example, properties with no supported modes give the enum's default reader modes, while
     * a non-empty set is wrapped in a new CardReaderModes.
     */
    private CardReaderModes buildCardReaderModes(IngenicoTransactionFlowProperties transactionFlowProperties) {
        CardReaderModes cardModes = transactionFlowProperties.getSupportedCardReaderModes();
        CardReaderModes ret;
        if (cardModes == null || cardModes.isEmpty()) {
            ret = new CardReaderModes(IngenicoCardReaderMode.enumSetForDefaultCardReaderModes());
        } else {
            ret = new CardReaderModes(cardModes);
        }
        return ret;
    }

    /**
     * Does nothing before the flow properties are set, because cardReaderModes is still null then.
     */
    public void removeCardReaderMode(IngenicoCardReaderMode mode) {
        CardReaderModes modes = cardReaderModes;
        if (modes != null) {
            modes.removeMode(mode);
        }
    }

    /**
     * Reads the field once into a local, so a concurrent finishTransaction that sets it to null
     * cannot cause a null dereference between the check and addCommand.
     */
    private void runCommand(Command command) {
        CommandResponseQueue queue = commandResponseQueue;
        if (queue != null) {
            queue.addCommand(command);
        } else {
            commerceLogger.error("no processor for command");
        }
    }

    /**
     * True only for a swipe read after a preparation response; in that case
     * handleEmvAuthConfirmationFailure restarts the read in EMV mode instead of failing.
     */
    private boolean isSwipeWithPreparation() {
        return ((cardSource == IngenicoCardSource.SWIPE || cardSource == IngenicoCardSource.SWIPE2) && transactionPreparationResponseReceived);
    }

    private void startCardRemovalVerification() {
        startVerifyCardRemovedInitially();
    }


    /**
     * Central transition table, called from each listener's onStateFinished; it looks at the state
     * that just finished. The usual path is the card removal check, the configuration check,
     * gratuity or transaction type, the amount and the card read. Non-chip cards then go through
     * payment type selection and authorization, and chip cards through the EMV states. Both end in
     * completed or failed, then finishTransaction.
     */
    void gotoNextState() {
        CommerceLogger flowLogger = commerceLogger;
        flowLogger.debug("[INGENICO] - DefaultTransactionFlow :: gotoNextState :: currentState == {}", currentState.getStateType());

        switch (currentState.getStateType()) {
            case VERIFY_CARD_REMOVED_INITIALLY:
                beginConfigurationChecker();
                break;

            case CARD_READ:
                handleCardReadNext();
                break;

            case CHANGE_LANGUAGE:
                // A language change returns to the state that asked for it, with that state's
                // saved attributes. Only CARD_READ and GRATUITY_INPUT can be resumed; any other
                // initiator is logged and the flow stops here.
                ChangeLanguageState state = (ChangeLanguageState) currentState;
                switch (state.getInitiatingState()) {
                    case CARD_READ:
                        startCardRead(state.getResumeAttributes());
                        break;
                    case GRATUITY_INPUT:
                        beginGratuityEntry();
                        break;
                    default:
                        flowLogger.debug("[INGENICO] - DefaultTransactionFlow :: goToNextState - Failure: trying to go to " + state.getInitiatingState() + " from " + currentState.getStateType());
                        break;
                }
                break;

            case CONFIGURATION_CHECKER:
                // Gratuity entry, when used, takes the place of the transaction type step, and the
                // gratuity state then goes straight to the amount.
                if (transactionFlowProperties.useGratuityFlow()) {
                    beginGratuityEntry();
                } else {
                    beginSetTransactionType();
                }
                break;

            case GRATUITY_INPUT:
                if (changeLanguageRequested) {
                    // The gratuity state's attributes are saved with the language change, so
                    // beginGratuityEntry can run again afterwards.
                    startChangeLanguage(TransactionStateType.GRATUITY_INPUT, currentState.getStateAttributes(true));
                } else {
                    beginSetTransactionAmount();
                }
                break;

            // Both lead to the amount. A card read retry that first asks for card removal
            // therefore passes through removal, the amount and a fresh card read.
            case SET_TXN_TYPE:
            case EMV_TXN_REMOVE_CARD_INITIALLY:
                beginSetTransactionAmount();
                break;

            case SET_TXN_AMOUNT:
                // Saved retry attributes are used once and then cleared, so the next full pass
                // through the amount starts the card read without them.
                startCardRead(resumeAttributes);
                resumeAttributes = null;
                break;

            case PAYMENT_TYPE_SELECTION:
                // Debit adds account type selection and PIN entry before authorization; every
                // other payment type goes directly to the authorization request.
                if (paymentType == IngenicoPaymentType.DEBIT) {
                    beginAccountTypeSelection();
                } else {
                    beginAuthRequest();
                }
                break;

            case ACCOUNT_TYPE_SELECTION:
                beginPinEntry();
                break;

            case PIN_ENTRY:
                beginAuthRequest();
                break;

            case TXN_AUTH_RESPONSE:
                // handleAuthResponse reads the stored authorizationResponse, which the response
                // listener set before finishing.
                handleAuthResponse();
                break;

            case EMV_TXN_PREP_RESPONSE:
                // Only chip reads whose source isChipProximity rejects go on to set the payment
                // type here. The && stops before cardData is read when no chip card was read, and
                // a proximity card waits for reader messages instead.
                if (chipCardRead && !IngenicoCardSource.isChipProximity(cardData.getCardSource())) {
                    beginSetTransactionPaymentType();
                }
                break;

            case EMV_TXN_AUTH_REQUEST:
                // The EMV request state finishes from processEmvAuthRequest, and the flow then
                // waits for the host response.
                beginEmvWaitingResponse();
                break;

            case EMV_TXN_AUTH_REQUEST_QUICKCHIP:
                beginEmvQuickChipWaitingResponse();
                break;

            case EMV_TXN_AUTH_WAITING_RESPONSE:
            case EMV_TXN_AUTH_WAITING_RESPONSE_QUICKCHIP:
                beginEmvAuthConfirmation();
                break;

            case EMV_TXN_AUTH_RESPONSE:
                beginEmvWaitingConfirmation();
                break;

            case EMV_TXN_WAITING_CONFIRMATION:
                beginEmvAuthConfirmation();
                break;

            case EMV_TXN_AUTH_CONFIRMATION:
                // Only CHIP_CONTACT prompts removal here. An approved transaction whose CVM
                // outcome needs a signature first goes through card removal, whose
                // EMV_TXN_REMOVE_CARD branch then starts cardholder verification. A declined one
                // goes straight to completion.
                if (cardSource == IngenicoCardSource.CHIP_CONTACT) {
                    sendStatusUpdate(IngenicoRbaWrapperStatus.CARD_REMOVE_PROMPTED);
                }
                if (authApproved) {
                    if (isChangeCardRequired()) {
                        beginEmvRemoveCard(false);
                    } else {
                        beginCardholderVerification();
                    }
                } else {
                    beginEmvTransactionCompleted();
                }
                break;

            case SET_TXN_PAYMENT_TYPE:
                // A quick chip card without preparation TLV stops here; chip reads with TLV go on
                // to send the final amount.
                if (chipCardRead && !isQuickChipWithoutTlv()) {
                    beginSetTransactionFinalAmount();
                }
                break;

            case EMV_TXN_REMOVE_CARD:
                // Reached after the post-confirmation removal, so authApproved already reflects
                // any reversal.
                if (authApproved) {
                    beginCardholderVerification();
                } else {
                    beginEmvTransactionCompleted();
                }
                break;

            case CARDHOLDER_VERIFICATION:
                beginEmvTransactionCompleted();
                break;

            case EMV_TXN_COMPLETE:
            // Both terminal states finish the transaction, so endWithFailure and
            // beginEmvTransactionCompleted each end in finishTransaction.
            case EMV_TXN_FAILED:
                finishTransaction();
                break;

            // Other state types cause no transition here; their progress comes from reader
            // messages in RbaResponseHandler or from calls such as processEmvAuthRequest.
            default:
        }
    }

    /**
     * The checks run in order and the first match returns. A non-US terminal, a missing server
     * configuration, IN_POS cardholder input, or any type other than SALE gives NONE. A service
     * fee outranks a surcharge: a US SALE with service fee allowed and type PERCENTAGE gives
     * SERVICE_FEE_P even if credit surcharge is also allowed, and with neither allowed the result
     * is NONE.
     */
    ECLExtraChargeType determineExtraChargeType() {
        if (!isUsTerminal()) {
            return ECLExtraChargeType.NONE;
        }
        IngenicoTerminalConfiguration serverTerminalConfiguration = configurationHelper.getServerTerminalConfiguration();
        if (serverTerminalConfiguration == null) {
            return ECLExtraChargeType.NONE;
        }
        if (serverTerminalConfiguration.getTerminalCardholderInputMode() == ECLTerminalCardholderInputMode.IN_POS) {
            return ECLExtraChargeType.NONE;
        }
        if (getTransactionType() != IngenicoTransactionType.SALE) {
            return ECLExtraChargeType.NONE;
        }
        ECLServiceFeePreference serviceFeePreference = serverTerminalConfiguration.getServiceFeePreference();
        if (serviceFeePreference != null && serviceFeePreference.isAllowServiceFee()) {
            return (serviceFeePreference.getServiceFeeType() == ECLServiceFeeType.PERCENTAGE) ? ECLExtraChargeType.SERVICE_FEE_P : ECLExtraChargeType.SERVICE_FEE_A;
        }
        ECLSurchargePreference surchargePreference = serverTerminalConfiguration.getSurchargePreference();
        return (surchargePreference != null && surchargePreference.isAllowCreditSurcharge()) ? ECLExtraChargeType.CREDIT_SURCHARGE : ECLExtraChargeType.NONE;
    }

    private boolean isUsTerminal() {
        return configurationHelper != null && configurationHelper.getTerminalCountryCode() == ECLCountryCode.US;
    }

    /**
     * Unregistering first stops new reader events from reaching this flow before the queue is
     * stopped and dropped. The finalized state gets the wrapper and transaction type but not the
     * flow listener.
     */
    private void finishTransaction() {
        CommandResponseQueue queue = this.commandResponseQueue;
        if (queue != null) {
            eventCallbackHandler.unregisterProcessor(queue);
            this.commandResponseQueue.stop();
            this.commandResponseQueue = null;
        }
        FinalizedTransactionState transactionFinalizedState = new FinalizedTransactionState(rbaWrapper);
        transactionFinalizedState.setTransactionType(getTransactionType());
        setCurrentState(transactionFinalizedState);
        transactionFinalizedState.start();
    }

    /**
     * Success and failure both continue the flow, so a failed language change simply returns to
     * the initiating state in the previous language. onStateFinished emits
     * CHANGE_LANGUAGE_COMPLETED before gotoNextState sees CHANGE_LANGUAGE and resumes.
     */
    private void startChangeLanguage(TransactionStateType initiatingState, Map<String, Object> initiatingStateResumeAttributes) {
        changeLanguageRequested = false;
        TransactionFlowChangeLanguageListener listener = new TransactionFlowChangeLanguageListener() {
            @Override
            public void onChangeLanguageSuccess(IngenicoChangeLanguageResponse response) {
                // The selected language is stored in the terminal configuration and reported
                // before the flow resumes.
                notifyLanguageChanged(response.getSelectedLanguage());
                onStateFinished();
            }

            @Override
            public void onChangeLanguageFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                onStateFinished();
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                onStatusUpdate(IngenicoRbaWrapperStatus.CHANGE_LANGUAGE_COMPLETED);
                gotoNextState();
            }

        };

        // The state is installed before it starts, so reader messages that arrive during startup
        // reach it. The first start call configures it with the supported languages and the second
        // one runs it.
        ChangeLanguageState state = new ChangeLanguageState(initiatingState, initiatingStateResumeAttributes);
        setCurrentState(state);
        state.start(rbaWrapper, listener, configurationHelper.getTerminalConfiguration().getSupportedLanguages());
        state.start();
    }

    /**
     * Starts the card read with the working reader modes and any saved attributes. The listener
     * records the card and the chip flag, handles language change and retry requests, forwards
     * manual entry data, and on finish sends a line item soft reset before moving on.
     */
    void startCardRead(Map<String, Object> resumeAttributes) {
        final IngenicoRbaWrapper theWrapperInstance = this.rbaWrapper; // avoid anonymous inner access warning
        TransactionFlowCardReadListener listener = new TransactionFlowCardReadListener() {
            @Override
            public void onLanguageChangedOnCardReader(ECLLanguageCode language) {
                notifyLanguageChanged(language);
            }

            @Override
            public void onChangeLanguageRequested() {
                // Finishing the state with the flag raised makes handleCardReadNext start the
                // language change instead of processing a card.
                changeLanguageRequested = true;
                onStateFinished();
            }

            @Override
            public void onCardReadDataAvailable(IngenicoCardData ingenicoCardData) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateCardRead - Success");
                // Chip sources set chipCardRead, MOBILE clears it, and other sources keep the
                // false value set before the read, so swipe, manual and MSD reads go on to payment
                // type selection.
                switch (ingenicoCardData.getCardSource()) {
                    case CHIP_CONTACT:
                    case CHIP_PROXIMITY:
                    case QUICK_CHIP_CONTACT:
                        chipCardRead = true;
                        break;
                    case MOBILE:
                        chipCardRead = false;
                        break;
                    default:
                        // nothing
                        break;
                }
                // The card data must be stored before onStateFinished, because handleCardReadNext
                // and the later states read it.
                cardData = ingenicoCardData;
                onStateFinished();
            }

            @Override
            public void onCardReadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateCardRead - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onCardReadRetryRequested(boolean checkForCardRemoval) {
                // The attributes are saved on the flow so the SET_TXN_AMOUNT transition can hand
                // them to the next startCardRead. With removal required the path is removal,
                // amount, then card read; otherwise amount, then card read.
                DefaultTransactionFlow.this.resumeAttributes = currentState.getStateAttributes(false);
                if (checkForCardRemoval) {
                    beginEmvRemoveCard(true);
                } else {
                    beginSetTransactionAmount();
                }
            }

            @Override
            public void onCardReadManualEntryModeRequested(PanDetails manualCardEntryData) {
                IngenicoManualCardEntryMode manualCardEntryMode;
                // Only an explicit YES skips the CVV; NO and an unknown card presence both require
                // the expiry date and CVV.
                if (transactionFlowProperties.getCardPresent() == ECLTriState.YES) {
                    manualCardEntryMode = IngenicoManualCardEntryMode.EXP_DATE_REQUIRED;
                } else {
                    manualCardEntryMode = IngenicoManualCardEntryMode.EXP_DATE_AND_CVV_REQUIRED;
                }
                // The manual entry data goes to the reader as a separate operation, and the card
                // read state stays current while the reader answers.
                IngenicoOperation ingenicoOperation = new IngenicoOperation(rbaWrapper);
                ingenicoOperation.sendManualCardEntryData(manualCardEntryMode, manualCardEntryData);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                // The soft reset is fired without waiting for its result: gotoNextState runs at
                // once, and a reset failure is only logged.
                IngenicoOperation.softReset(theWrapperInstance, IngenicoSoftResetType.LINE_ITEMS_RESET, new IngenicoTerminalSoftResetOperationListener() {
                    @Override
                    public void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                        commerceLogger.error("onStateCardRead :: onTerminalSoftResetFailure() {}", ingenicoRbaWrapperError);
                    }

                    @Override
                    public void onTerminalSoftResetStarted() {
                        commerceLogger.info("onStateCardRead :: onTerminalSoftResetStarted()");
                    }
                });
                gotoNextState();
            }
        };

        // Cleared before each read, so a chip flag from an earlier attempt cannot steer
        // handleCardReadNext after a retry.
        this.chipCardRead = false;
        CardReadTransactionState cardReadTransactionState = new CardReadTransactionState();
        // Language selection on the card read screen is forbidden in the gratuity flow.
        cardReadTransactionState.setForbidLanguageSelection(transactionFlowProperties.useGratuityFlow());
        setCurrentState(cardReadTransactionState);
        IngenicoTransactionType transactionType = transactionFlowProperties.getTransactionType();
        // The total shown includes any gratuity. Other transaction types, and properties asking to
        // skip the amount, show no total.
        if ((transactionType == IngenicoTransactionType.SALE || transactionType.isRefund()) && !transactionFlowProperties.getSkipAmountOnCardEntryPrompt()) {
            String formattedStringAmount = MoneyFormatUtil.formatAmount(getFinalTransactionAmount());
            IngenicoRbaVariables.showTotalAmount(this.rbaWrapper, formattedStringAmount);
        }
        // The SWIPE flag comes from the configured modes, not the working ones, so fallback edits
        // do not hide that swipe is supported. Resume attributes are applied after configuration
        // and before the state runs.
        cardReadTransactionState.start(this.rbaWrapper, this, listener, this.cardReaderModes, transactionFlowProperties.getSupportedCardReaderModes().isIncluded(IngenicoCardReaderMode.SWIPE));
        cardReadTransactionState.applyAttributes(resumeAttributes);
        cardReadTransactionState.start();
    }

    /**
     * Needs cardData from the card read, because the PAN is handed to the PIN state.
     */
    private void beginPinEntry() {
        TransactionFlowPinEntryListener listener = new TransactionFlowPinEntryListener() {
            @Override
            public void onPinEntryDataAvailable(IngenicoPinData pinData) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStatePinEntry - Success");
                // The PIN data is kept for the authorization request that PIN_ENTRY leads to.
                DefaultTransactionFlow.this.pinData = pinData;
                onStateFinished();
            }

            @Override
            public void onPinEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStatePinEntry - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        PinEntryTransactionState pinEntryTransactionState = new PinEntryTransactionState();
        setCurrentState(pinEntryTransactionState);
        pinEntryTransactionState.initialize(this.rbaWrapper, listener);
        pinEntryTransactionState.setAccountNumber(cardData.getPan());
        pinEntryTransactionState.start();
    }

    private void beginSetTransactionAmount() {
        startSetTransactionAmount(new SetTransactionAmountTransactionState());
    }

    /**
     * Shared by the regular and the final amount states. The amount is computed when the state
     * begins, so gratuity entered earlier is included: a base of 1000 with a gratuity of 150 gives
     * 1150.
     */
    private void startSetTransactionAmount(SetTransactionAmountTransactionState setTransactionAmountState) {
        TransactionFlowSetTransactionAmountListener listener = new TransactionFlowSetTransactionAmountListener() {
            @Override
            public void onSetTransactionAmountSuccess() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateSetTransactionAmount - Success");
                onStateFinished();
            }

            @Override
            public void onSetTransactionAmountFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateSetTransactionAmount - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        setTransactionAmountState.setTransactionAmount(getFinalTransactionAmount());

        setCurrentState(setTransactionAmountState);
        setTransactionAmountState.initialize(this.rbaWrapper, listener);
        setTransactionAmountState.start();
    }

    private void beginSetTransactionFinalAmount() {
        SetTransactionFinalAmountTransactionState state = new SetTransactionFinalAmountTransactionState();
        startSetTransactionAmount(state);
    }

    /**
     * Sends the transaction type to the reader. The type comes from the flow properties, and the
     * resulting SET_TXN_TYPE finish leads to the amount.
     */
    private void beginSetTransactionType() {
        TransactionFlowSetTransactionTypeListener listener = new TransactionFlowSetTransactionTypeListener() {
            @Override
            public void onSetTransactionTypeSuccess() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateSetTransactionType - onSetTransactionTypeSuccess");
                onStateFinished();
            }

            @Override
            public void onSetTransactionTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateSetTransactionType - onSetTransactionType - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        SetTransactionTypeTransactionState setTransactionTypeState = new SetTransactionTypeTransactionState();
        setTransactionTypeState.setTransactionType(getTransactionType());
        setCurrentState(setTransactionTypeState);
        setTransactionTypeState.initialize(this.rbaWrapper, listener);
        setTransactionTypeState.start();
    }

    /**
     * Sends the final amount, base plus any gratuity, with the payment type. It is used after EMV
     * preparation for non-proximity chip reads and after the card read for quick chip refunds.
     */
    private void beginSetTransactionPaymentType() {
        TransactionFlowSetTransactionPaymentTypeListener listener = new TransactionFlowSetTransactionPaymentTypeListener() {
            @Override
            public void onSetTransactionPaymentTypeSuccess() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateSetTransactionPaymentType - Success");
                onStateFinished();
            }

            @Override
            public void onSetTransactionPaymentTypeFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateSetTransactionPaymentType - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        SetTransactionPaymentTypeTransactionState setTransactionPaymentTypeState = new SetTransactionPaymentTypeTransactionState();

        ECLMoney finalTransactionAmount = getFinalTransactionAmount();

        setTransactionPaymentTypeState.setAmount(finalTransactionAmount);

        setCurrentState(setTransactionPaymentTypeState);
        setTransactionPaymentTypeState.initialize(this.rbaWrapper, listener);
        setTransactionPaymentTypeState.start();
    }

    private void beginPaymentTypeSelection() {
        TransactionFlowPaymentTypeSelectionListener listener = new TransactionFlowPaymentTypeSelectionListener() {
            @Override
            public void onTransactionPaymentTypeSelectionAvailable(IngenicoPaymentType paymentTypeSelection) {
                commerceLogger.info(String.format("[INGENICO] - DefaultTransactionFlow :: onStatePaymentTypeSelection - Success (Type: %s)", paymentTypeSelection.getId()));
                // The chosen type is stored before finishing, because gotoNextState and the
                // signature rules read paymentType.
                paymentType = paymentTypeSelection;
                onStatusUpdate(IngenicoRbaWrapperStatus.PAYMENT_TYPE_SELECTION_COMPLETED);
                onStateFinished();
            }

            @Override
            public void onTransactionExtPaymentTypeSelectionRequestDataAvailable(EnumSet<IngenicoPaymentType> paymentTypes) {
                commerceLogger.info("[INGENICO] - DefaultTransactionFlow :: onTransactionExtPaymentTypeSelectionRequestDataAvailable");
                flowListener.onExtPaymentTypeSelectionRequired(paymentTypes);
            }

            @Override
            public void onTransactionPaymentTypeSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStatePaymentTypeSelection - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        PaymentTypeSelectionTransactionState paymentTypeSelectionTransactionState = new PaymentTypeSelectionTransactionState();
        // An empty allowed set offers both CREDIT and DEBIT; getAllowedPaymentTypes must not
        // return null.
        EnumSet<IngenicoPaymentType> allowedPaymentTypes = EnumSet.noneOf(IngenicoPaymentType.class);
        if (!transactionFlowProperties.getAllowedPaymentTypes().isEmpty()) {
            allowedPaymentTypes.addAll(transactionFlowProperties.getAllowedPaymentTypes());
        } else {
            allowedPaymentTypes.add(IngenicoPaymentType.CREDIT);
            allowedPaymentTypes.add(IngenicoPaymentType.DEBIT);
        }
        paymentTypeSelectionTransactionState.setAllowedPaymentTypes(allowedPaymentTypes);
        setCurrentState(paymentTypeSelectionTransactionState);
        paymentTypeSelectionTransactionState.initialize(this.rbaWrapper, listener);
        paymentTypeSelectionTransactionState.start();
    }

    private void beginAccountTypeSelection() {
        TransactionFlowAccountTypeSelectionListener listener = new TransactionFlowAccountTypeSelectionListener() {
            @Override
            public void onTransactionAccountTypeSelectionAvailable(IngenicoAccountType accountTypeSelection) {
                commerceLogger.info(String.format("[INGENICO] - DefaultTransactionFlow :: onStateAccountTypeSelection - Success (Type: %s)", accountTypeSelection.getId()));
                // The account type is stored for the authorization request; ACCOUNT_TYPE_SELECTION
                // then leads to PIN entry.
                accountType = accountTypeSelection;
                onStatusUpdate(IngenicoRbaWrapperStatus.ACCOUNT_TYPE_SELECTION_COMPLETED);
                onStateFinished();
            }

            @Override
            public void onTransactionExtAccountTypeSelectionRequestDataAvailable(EnumSet<IngenicoAccountType> accountTypes) {
                commerceLogger.info("[INGENICO] - DefaultTransactionFlow :: onTransactionExtAccountTypeSelectionRequestDataAvailable");
                // The caller answers through sendAccountTypeSelectionResponse, which is gated on
                // isConfirmationRequired.
                flowListener.onExtAccountTypeSelectionRequired(accountTypes);
            }

            @Override
            public void onTransactionAccountTypeSelectionFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateAccountTypeSelection - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        AccountTypeSelectionState accountTypeSelectionTransactionState = new AccountTypeSelectionState();
        // The same default rule applies to accounts: an empty set offers CHECKING and SAVINGS.
        EnumSet<IngenicoAccountType> allowedAccountTypes = EnumSet.noneOf(IngenicoAccountType.class);
        if (!transactionFlowProperties.getAllowedAccountTypes().isEmpty()) {
            allowedAccountTypes.addAll(transactionFlowProperties.getAllowedAccountTypes());
        } else {
            allowedAccountTypes.add(IngenicoAccountType.CHECKING);
            allowedAccountTypes.add(IngenicoAccountType.SAVINGS);
        }
        accountTypeSelectionTransactionState.setAllowedAccountTypes(allowedAccountTypes);
        setCurrentState(accountTypeSelectionTransactionState);
        accountTypeSelectionTransactionState.start(this.rbaWrapper, listener);
        accountTypeSelectionTransactionState.start();
    }

    /**
     * A card already in the reader ends the transaction with CardMustBeRemoved; an empty reader
     * continues to the configuration checker.
     */
    private void startVerifyCardRemovedInitially() {
        VerifyCardRemovedInitiallyState.Listener listener = cardInserted -> {
            if (cardInserted) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: Failure -> " + IngenicoRbaWrapperError.CardReadError.CardMustBeRemoved);
                endWithFailure(IngenicoRbaWrapperError.CardReadError.CardMustBeRemoved, false);
            } else {
                gotoNextState();
            }
        };

        VerifyCardRemovedInitiallyState state = new VerifyCardRemovedInitiallyState(this.rbaWrapper, listener);
        setCurrentState(state);
        state.start();
    }

    private void beginConfigurationChecker() {
        TransactionFlowConfigurationCheckerListener listener = new TransactionFlowConfigurationCheckerListener() {
            @Override
            public void onConfigurationCheckerRequestsSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
                // Session key needs go to the flow listener, and only this listener's completion
                // callback moves the flow on.
                flowListener.onConfigurationRequiresSessionKeys(sessionKeyTypes);
            }

            @Override
            public void onConfigurationCheckerFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onConfigurationCheckerFailed - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onConfigurationCheckerCompleted() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onConfigurationCheckerCompleted - Success");
                onStateFinished();
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        ConfigurationCheckerTransactionState state = new ConfigurationCheckerTransactionState();
        setCurrentState(state);
        state.start(this.rbaWrapper, listener, this.eventCallbackHandler);
        state.start();
    }

    /**
     * Prompts for a gratuity on the base amount with the configured quick values. A failure still
     * continues the flow and leaves gratuityAmount null, so later amounts carry no gratuity.
     */
    private void beginGratuityEntry() {
        TransactionFlowGratuityEntryListener listener = new TransactionFlowGratuityEntryListener() {

            @Override
            public void onChangeLanguageRequested() {
                changeLanguageRequested = true;
                onStateFinished();
            }

            @Override
            public void onGratuityEntryAvailable(IngenicoGratuityEntryResponse gratuityEntryResponse) {
                commerceLogger.info("[INGENICO] - DefaultTransactionFlow :: onGratuityEntryAvailable - Amount: " + gratuityEntryResponse.getGratuityAmount().getAmount());
                // The gratuity is stored before the listener is told, so getFinalTransactionAmount
                // includes it in every later amount.
                gratuityAmount = gratuityEntryResponse.getGratuityAmount();
                flowListener.onGratuityEntryAvailable(gratuityEntryResponse);
                onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_ENTRY_COMPLETED);
                onStateFinished();
            }

            @Override
            public void onGratuityEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onGratuityEntryFailure - Failure -> " + ingenicoRbaWrapperError);
                onStateFinished(); // continue without gratuity
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        GratuityEntryTransactionState gratuityEntryTransactionState = new GratuityEntryTransactionState();
        setCurrentState(gratuityEntryTransactionState);
        gratuityEntryTransactionState.initialize(this.rbaWrapper, transactionFlowProperties.getTransactionBaseAmount(), listener, this.eventCallbackHandler);
        gratuityEntryTransactionState.setGratuityQuickValues(transactionFlowProperties.getGratuityQuickValues());
        gratuityEntryTransactionState.setCustomGratuityEntryAllowed(transactionFlowProperties.isGratuityCustomEntryAllowed());
        gratuityEntryTransactionState.start();
    }

    /**
     * Non-EMV authorization: the request collects type, account, payment type, card, PIN, entry
     * mode, amounts and language. If no extra charge applies, or a credit surcharge meets a swiped
     * or fallback debit card, the request goes to the listener and the flow continues. Otherwise a
     * swipe-or-manual extra charge processor takes over, and this state does not finish here.
     */
    private void beginAuthRequest() {
        final DefaultTransactionFlow flow = this;
        TransactionFlowAuthRequestListener listener = new TransactionFlowAuthRequestListener() {
            @Override
            public void onAuthRequestDataAvailable() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateAuthRequest - onAuthRequestDataAvailable");
                IngenicoTransactionFlowAuthorizationRequest authorizationRequest = new IngenicoTransactionFlowAuthorizationRequest();

                authorizationRequest.setTransactionType(transactionFlowProperties.getTransactionType());
                authorizationRequest.setAccountType(accountType);
                authorizationRequest.setPaymentType(paymentType);

                authorizationRequest.setCardData(cardData);
                authorizationRequest.setPinData(pinData);
                ECLPosEntryMode posEntryMode;
                // MSD_PROXIMITY and MANUAL_ENTRY map to their own modes, swipes become SWIPED or
                // EMV_CHIP_MSR_FALLBACK depending on the fallback flag, and any other source
                // becomes NO_MATCH.
                switch (cardData.getCardSource()) {
                    case MSD_PROXIMITY:
                        posEntryMode = ECLPosEntryMode.MSD_PROXIMITY;
                        break;
                    case MANUAL_ENTRY:
                        posEntryMode = ECLPosEntryMode.MANUAL_ENTRY_PRESENCE_UNKNOWN;
                        break;
                    case SWIPE:
                    case SWIPE2:
                        if (cardData.isFallback()) {
                            posEntryMode = ECLPosEntryMode.EMV_CHIP_MSR_FALLBACK;
                        } else {
                            posEntryMode = ECLPosEntryMode.SWIPED;
                        }
                        break;
                    default:
                        posEntryMode = ECLPosEntryMode.NO_MATCH;
                        break;
                }
                authorizationRequest.setPosEntryMode(posEntryMode);
                ECLMoney transactionBaseAmount = transactionFlowProperties.getTransactionBaseAmount();
                authorizationRequest.setTransactionBaseAmount(transactionBaseAmount);
                if (transactionFlowProperties.useGratuityFlow()) {
                    // A zero gratuity in the base currency keeps the gratuity field present
                    // whenever the gratuity flow is used, and it is also written back to the
                    // field.
                    if (gratuityAmount == null) {
                        gratuityAmount = new ECLMoney(transactionBaseAmount.getCurrencyCode(), 0L);
                    }
                    authorizationRequest.setTransactionGratuityAmount(gratuityAmount);
                }
                // The authorization amount is base plus gratuity, while the base amount above
                // stays unchanged.
                authorizationRequest.setTransactionAuthAmount(getFinalTransactionAmount());

                authorizationRequest.setExtraChargeInfo(extraChargeInfo);
                authorizationRequest.setTransactionLanguage(IngenicoRbaVariables.getCurrentLanguageInformation(rbaWrapper));
                ECLExtraChargeType extraChargeLookupType = determineExtraChargeType();
                if (extraChargeLookupType == ECLExtraChargeType.NONE ||
                        (extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE && isDebitSurchargeSkipped(authorizationRequest))) {
                    applyAuthorizationBaseFields(authorizationRequest);
                    flowListener.onAuthRequestDataAvailable(authorizationRequest);
                    onStateFinished();
                } else {
                    // The processor receives the half-built request and the card source;
                    // authorization continues only through the processor.
                    extraChargeLookupProcessor = new SwipeOrManualExtraChargeLookupProcessor(flow, flowListener, rbaWrapper, authorizationRequest, cardData.getCardSource(), extraChargeLookupType);
                    extraChargeLookupProcessor.resumeExtraChargeLookup();
                }
            }

            @Override
            public void onAuthRequestFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateAuthRequest - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        AuthRequestState authRequestTransactionState = new AuthRequestState();
        setCurrentState(authRequestTransactionState);
        authRequestTransactionState.initialize(this.rbaWrapper, listener);
        authRequestTransactionState.start();
    }

    /**
     * True only for DEBIT cards entered by swipe or chip fallback. A manually entered debit card,
     * or a swiped credit card, returns false and keeps the surcharge lookup.
     */
    private boolean isDebitSurchargeSkipped(IngenicoTransactionFlowAuthorizationRequest authorizationRequest) {
        boolean result = false;
        if (authorizationRequest == null) {
            return false;
        }
        if (authorizationRequest.getPosEntryMode() != ECLPosEntryMode.EMV_CHIP_MSR_FALLBACK && authorizationRequest.getPosEntryMode() != ECLPosEntryMode.SWIPED) {
            return false;
        }
        if (authorizationRequest.getPaymentType() == IngenicoPaymentType.DEBIT) {
            result = true;
        }
        return result;
    }

    /**
     * APPROVED and DECLINED set authApproved. Any other prompt leaves it as it was, and
     * handleAuthResponse then starts no further state.
     */
    private void startAuthResponse(IngenicoAuthorizationResponse authorizationResponse) {
        TransactionFlowAuthResponseListener listener = new TransactionFlowAuthResponseListener() {
            @Override
            public void onAuthResponseDataAvailable(IngenicoAuthorizationResponse authorizationResponse) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateAuthResponse - Data Available");
                DefaultTransactionFlow.this.authorizationResponse = authorizationResponse;
                IngenicoAuthorizationResponsePrompt responsePrompt = DefaultTransactionFlow.this.authorizationResponse.getResponsePrompt();
                switch (responsePrompt) {
                    case APPROVED:
                        authApproved = true;
                        break;
                    case DECLINED:
                        authApproved = false;
                        break;
                    default:
                        break;
                }

                onStateFinished();
            }

            @Override
            public void onAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateAuthResponse - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        AuthResponseState authResponseTransactionState = new AuthResponseState();
        setCurrentState(authResponseTransactionState);
        authResponseTransactionState.initialize(this.rbaWrapper, listener);
        authResponseTransactionState.setAuthorizationResponse(authorizationResponse);
        authResponseTransactionState.start();
    }

    /**
     * A contact chip starts EMV initiation, and a quick chip starts the payment type step only for
     * refunds. Other chip reads, such as proximity, wait for reader messages, and non-chip reads
     * go to payment type selection. A requested language change is checked before any of this.
     */
    private void handleCardReadNext() {
        if (changeLanguageRequested) {
            startChangeLanguage(TransactionStateType.CARD_READ, currentState.getStateAttributes(true));
        } else {
            if (chipCardRead) {
                IngenicoCardSource cardSource = this.cardData.getCardSource();
                if (cardSource == IngenicoCardSource.CHIP_CONTACT) {
                    beginEmvInit();
                } else if (IngenicoCardSource.isQuickChip(cardSource)) {
                    if (getTransactionType().isRefund()) {
                        beginSetTransactionPaymentType();
                    }
                }
            } else {
                beginPaymentTypeSelection();
            }

        }
    }

    /**
     * An approved response that needs a signature builds a one-entry SIGNATURE action list and an
     * outcome with an unknown result, so cardholder verification captures a signature. Otherwise
     * approval or decline completes the transaction, and any other prompt stops here.
     */
    private void handleAuthResponse() {
        IngenicoAuthorizationResponsePrompt responsePrompt = authorizationResponse.getResponsePrompt();
        switch (responsePrompt) {
            case APPROVED:
                if (isSignatureRequiredByRules(transactionFlowProperties.getTransactionFlowSignatureRules())) {
                    CardholderValidationAction signatureValidationAction = new CardholderValidationAction(
                            CardholderValidationMethod.SIGNATURE,
                            CardholderValidationRule.APPLY_ALWAYS_IF_SUPPORTED_BY_TERMINAL,
                            CardholderValidationFailureAction.FAIL_CVM);
                    cardholderValidationActions = new CardholderValidationActions(Collections.singletonList(signatureValidationAction));
                    cardholderValidationOutcome = new CardholderValidationOutcome(
                            CardholderValidationMethod.SIGNATURE,
                            CardholderValidationRule.APPLY_ALWAYS_IF_SUPPORTED_BY_TERMINAL,
                            CardholderValidationFailureAction.FAIL_CVM,
                            CardholderValidationResult.RESULT_UNKNOWN);
                    beginCardholderVerification();
                } else {
                    // we do not capture a signature for this transaction; mark as completed
                    beginEmvTransactionCompleted();
                }
                break;
            case DECLINED:
                beginEmvTransactionCompleted();

                break;
            default:
                break;
        }
    }

    /**
     * The refund check comes first. The provider comes from the stored preparation TLV; with no
     * TLV, determineApplicationProvider returns UNKNOWN and the result is false.
     */
    private boolean isJcbRefund() {
        boolean refund = transactionFlowProperties.getTransactionType().isRefund();
        boolean result = false;
        if (refund) {
            ECLEmvApplicationProviderRid rid = determineApplicationProvider(tlvData);
            result = ECLEmvApplicationProviderRid.JCB == rid;
        }
        return result;
    }

    /**
     * Uses the base amount without gratuity. Card presence NO, or no rules, returns false. The
     * first matching rule wins, a credit-only rule is skipped for other payment types, and an
     * amount rule matches at or above its limit: with a limit of 5000, a base of 5000 requires a
     * signature and a base of 4999 does not.
     */
    private boolean isSignatureRequiredByRules(List<IngenicoTransactionFlowSignatureRule> signatureRules) {
        ECLMoney transactionBaseAmount = transactionFlowProperties.getTransactionBaseAmount();
        boolean isSignatureRequired = false;

        if (transactionFlowProperties.getCardPresent() == ECLTriState.NO) {
            commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: isSignatureRequiredByTransactionProperties? NO because card is not present.");
            return false;
        }

        if (signatureRules == null || signatureRules.isEmpty()) {
            commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: isSignatureRequiredByTransactionProperties? NO because no rules present.");
            return false;
        }

        for (IngenicoTransactionFlowSignatureRule signatureRule : signatureRules) {
            if (signatureRule.getRuleType() == IngenicoTransactionFlowSignatureRuleType.NON_EMV_CREDIT_SIGNATURE_REQUIRED) {
                if (paymentType == IngenicoPaymentType.CREDIT) {
                    isSignatureRequired = true;
                    break;
                }
            } else if (signatureRule.getRuleType() == IngenicoTransactionFlowSignatureRuleType.NON_EMV_SIGNATURE_REQUIRED) {
                isSignatureRequired = true;
                break;
            } else if (signatureRule.getRuleType() == IngenicoTransactionFlowSignatureRuleType.NON_EMV_TRANSACTION_AMOUNT_LIMIT_ON_SIGNATURE) {
                ECLMoney transactionAmountLowerLimit = signatureRule.getTransactionAmountLimit();
                if (transactionBaseAmount.getAmount() >= transactionAmountLowerLimit.getAmount()) {
                    isSignatureRequired = true;
                    break;
                }
            }
        }

        commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: isSignatureRequiredByTransactionProperties? " + isSignatureRequired);
        return isSignatureRequired;
    }

    /**
     * Adds extra EMV steps before starting. Refunds add READ_APPLICATION_DATA_PAN_READY; US
     * terminals add ONLINE_AUTHORIZATION_IN_PROGRESS, plus TRANSACTION_COMPLETE when an extra
     * charge applies. onEmvStatusResponse acts on READ_APPLICATION_DATA_PAN_READY and
     * TRANSACTION_COMPLETE only when they arrive suspended.
     */
    private void beginEmvInit() {
        TransactionFlowEmvInitListener listener = new TransactionFlowEmvInitListener() {
            @Override
            public void onEmvInitSuccess() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvInitForEmvContact - Success");
                onStateFinished();
            }

            @Override
            public void onEmvInitFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvInitForEmvContact - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        EmvInitState emvInitTransactionState = new EmvInitState();
        setCurrentState(emvInitTransactionState);
        emvInitTransactionState.attach(this.rbaWrapper, listener);
        if (getTransactionType().isRefund()) {
            emvInitTransactionState.addStep(IngenicoEmvTransactionStep.READ_APPLICATION_DATA_PAN_READY);
        }
        ECLCountryCode terminalCountryCode = configurationHelper.getTerminalCountryCode();
        if (terminalCountryCode == ECLCountryCode.US) {
            emvInitTransactionState.addStep(IngenicoEmvTransactionStep.ONLINE_AUTHORIZATION_IN_PROGRESS);
            // determine if there is an extra charge
            if (determineExtraChargeType() != ECLExtraChargeType.NONE) {
                emvInitTransactionState.addStep(IngenicoEmvTransactionStep.TRANSACTION_COMPLETE);
            }
        }
        emvInitTransactionState.start();
    }

    /**
     * Order matters. PIN status and the wrapper's own step handling come first, then an extra
     * charge processor may consume the message, in which case the method returns before
     * lastEmvStatusResponse is updated. Suspended contactless messages are handled by suspend
     * step, all others by transaction step.
     */
    private void onEmvStatusResponse(EmvStatusResponse responseEmvStatus) {
        IngenicoEmvStatusResponse statusResponse = responseEmvStatus.getEmvStatus();
        IngenicoEmvTransactionStep transactionStep = statusResponse.getTransactionStep();
        boolean isTransactionStepSuspended = statusResponse.getFlowSuspendedStatus() == IngenicoEmvFlowSuspendedStatus.SUSPENDED;
        commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onEmvStatusResponse - currentEmvStep == {}", transactionStep);

        sendPinEntryStatusIfNeeded(transactionStep);
        this.rbaWrapper.actUponEmvTransactionStep(transactionStep);
        if (extraChargeLookupProcessor != null && extraChargeLookupProcessor.onPaymentResponse(responseEmvStatus)) {
            return;
        }

        if (statusResponse.getContactlessTransactionStartedStatus() == IngenicoEmvContactlessTransactionStartedStatus.STARTED && isTransactionStepSuspended) {
            // suspended
            IngenicoEmvContactlessTransactionSuspendStep contactlessTransactionSuspendStep = statusResponse.getContactlessTransactionSuspendStep();
            // Only these suspend steps are answered; any other suspended contactless step gets no
            // tag command from here.
            switch (contactlessTransactionSuspendStep) {
                case MESSAGE_DISPLAY:
                case ONLINE_PIN_ENTRY:
                case RETAP_REQUIRED:
                case DATA_BEFORE_TRANSACTION_RESULT:
                case TRANSACTION_COMPLETE:
                    handleContactlessStatus(statusResponse);
                    break;
                default:
            }
        } else {
            switch (transactionStep) {
                case LANGUAGE_SELECTION:
                case APPLICATION_SELECTION:
                case APPLICATION_SELECTION_CONFIRMATION:
                case APPLICATION_FINAL_SELECTION:

                    // With an earlier status, each of language, application selected and
                    // application confirmed emits only on a change. A second APPLICATION_SELECTION
                    // message with the same language but a newly confirmed application emits only
                    // the confirmation update.
                    if (lastEmvStatusResponse != null) {
                        if (lastEmvStatusResponse.getLanguageSelectedStatus() != statusResponse.getLanguageSelectedStatus()) {
                            updateLanguageFromStatus(statusResponse);
                        }
                        if (lastEmvStatusResponse.getApplicationSelectedStatus() != statusResponse.getApplicationSelectedStatus()) {
                            updateApplicationSelectedStatus(statusResponse);
                        }
                        if (lastEmvStatusResponse.getApplicationConfirmedStatus() != statusResponse.getApplicationConfirmedStatus()) {
                            updateApplicationConfirmedStatus(statusResponse);
                        }

                    } else {
                        updateLanguageFromStatus(statusResponse);
                        updateApplicationSelectedStatus(statusResponse);
                        updateApplicationConfirmedStatus(statusResponse);
                    }

                    break;

                case TRANSACTION_COMPLETE:
                    // Only a suspended completion is answered. The processor may claim it;
                    // otherwise the reader is told to resume and the flow advances from the
                    // current state.
                    if (isTransactionStepSuspended) {
                        if (extraChargeLookupProcessor != null && extraChargeLookupProcessor.onEmvTransactionStep(transactionStep)) {
                            break;
                        }
                        else {
                        	sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
                            gotoNextState();
                        }
                    }
                    break;
                case ONLINE_AUTHORIZATION_IN_PROGRESS:
                    // Offline PIN acceptance is reported once per change, or on the first status
                    // seen.
                    if (lastEmvStatusResponse != null) {
                        if (lastEmvStatusResponse.getOfflinePinEnteredStatus() != statusResponse.getOfflinePinEnteredStatus()) {
                            updateOfflinePinStatus(statusResponse);
                        }
                    } else {
                        updateOfflinePinStatus(statusResponse);
                    }
                    break;


                // Suspended after reading the PAN, the reader waits for a resume or cancel, which
                // resumeOrCancelEmvTransaction decides.
                case READ_APPLICATION_DATA_PAN_READY:
                	if (isTransactionStepSuspended) {
                		resumeOrCancelEmvTransaction(statusResponse);
                	}
                	break;
                default:
            }
        }
        // The baseline is updated only on paths that reach here, so comparisons use the last
        // status this method processed.
        lastEmvStatusResponse = statusResponse;
    }

	/**
	 * Decides whether to resume or cancel EMV transaction after card is read.
	 * If it's a JCB refund, it cancels the transaction.
	 * If it's not refund or there is no emvStatusResponse, then it continues with transaction
	 * @param emvStatusResponse EMV transaction response
	 */
	private void resumeOrCancelEmvTransaction(IngenicoEmvStatusResponse emvStatusResponse) {
		if (emvStatusResponse != null) {
            // The refund branch uses the reader's own transaction type. isJcbRefund also checks
            // the flow properties and reads the provider from the stored TLV, so with no TLV it
            // returns false and the transaction resumes.
            if (emvStatusResponse.getTransactionType() == IngenicoEmvTransactionType.REFUND) {
                IngenicoSetEmvTagDataCommandType setEmvTagDataCommandType;
                if (isJcbRefund()) {
                    setEmvTagDataCommandType = IngenicoSetEmvTagDataCommandType.CANCEL_TRANSACTION;
                } else {
                    setEmvTagDataCommandType = IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN;
                }
                sendSetEmvTagData(setEmvTagDataCommandType);
            } else {
                sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
            }
        } else {
            sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
        }
	}

    /**
     * Lets the current state run its entry logic with this flow; does nothing while no state is
     * set.
     */
    void enterCurrentState() {
        if (currentState != null) {
            currentState.onEnter(this);
        }
    }

    /**
     * Creates and installs the lookup state only when no state is set or the current one is not
     * interruptible, and otherwise returns null, which callers must handle. The lock pairs with
     * setExtraChargeLookupState.
     */
    ExtraChargeLookupState createExtraChargeLookupState(final ECLExtraChargeType lookupType) {
        ExtraChargeLookupState extraChargeLookupRequestTransactionState = null;
        synchronized (this.stateLock) {
            if (currentState == null || !currentState.isInterruptible()) {
                extraChargeLookupRequestTransactionState = new ExtraChargeLookupState(lookupType);
                setCurrentState(extraChargeLookupRequestTransactionState);
            }
            return extraChargeLookupRequestTransactionState;
        }
    }

    /**
     * The default answer is cancel, and only a CHIP_PROXIMITY card can resume. If proximity is no
     * longer allowed, or this is a JCB refund, the restart flag is raised and both proximity modes
     * are dropped before cancelling. Before the transaction result, an applicable extra charge
     * hands control to the contactless processor and no tag command is sent.
     */
    private void handleContactlessStatus(IngenicoEmvStatusResponse emvStatusResponse) {
        if (emvStatusResponse != null) {
            IngenicoSetEmvTagDataCommandType setEmvTagDataCommandType = IngenicoSetEmvTagDataCommandType.CANCEL_TRANSACTION;
            if (cardSource == IngenicoCardSource.CHIP_PROXIMITY) {
                if (!cardReaderModes.isIncluded(IngenicoCardReaderMode.CHIP_PROXIMITY) || isJcbRefund()) {
                    restartCardRead = true;
                    cardReaderModes.removeMode(IngenicoCardReaderMode.CHIP_PROXIMITY);
                    cardReaderModes.removeMode(IngenicoCardReaderMode.MSD_PROXIMITY);
                } else {
                    if (emvStatusResponse.getContactlessTransactionSuspendStep() == IngenicoEmvContactlessTransactionSuspendStep.DATA_BEFORE_TRANSACTION_RESULT) {

                        ECLExtraChargeType extraChargeLookupType = determineExtraChargeType();
                        if (extraChargeLookupType != ECLExtraChargeType.NONE) {
                            // The processor receives the stored preparation TLV and decides how to
                            // resume the suspended contactless transaction.
                            extraChargeLookupProcessor = new EmvContactlessRbaExtraChargeLookupProcessor(this, flowListener, tlvData, rbaWrapper, extraChargeLookupType);
                            extraChargeLookupProcessor.resumeExtraChargeLookup();
                            return;
                        }
                    }

                    setEmvTagDataCommandType = IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN;
                }
            }
            sendSetEmvTagData(setEmvTagDataCommandType);
        }
    }

    /**
     * Asynchronous: a failure ends the transaction, while the started callback only logs.
     */
    protected void sendSetEmvTagData(IngenicoSetEmvTagDataCommandType setEmvTagDataCommandType) {
        IngenicoOperation ingenicoOperation = new IngenicoOperation(rbaWrapper);
        ingenicoOperation.setEmvTagData(setEmvTagDataCommandType, new IngenicoSetEmvTagDataOperationListener() {
            @Override
            public void onSetEmvTagDataFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.error("sendSetEmvTagData :: onSetEmvTagDataFailure - [{}] - Setting CommandType to [{}]", ingenicoRbaWrapperError.getCode(), setEmvTagDataCommandType.getId());
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onSetEmvTagDataStarted() {
                commerceLogger.info("sendSetEmvTagData :: onSetEmvTagDataStarted - Setting CommandType to [{}]", setEmvTagDataCommandType.getId());
            }
        });
    }

    /**
     * Always copies the reader's current language into the terminal configuration, and emits a
     * status only for a manual or automatic selection.
     */
    private void updateLanguageFromStatus(IngenicoEmvStatusResponse statusResponse) {
        ECLLanguageCode currentLanguage = IngenicoRbaVariables.getCurrentLanguageCode(this.rbaWrapper);
        configurationHelper.getTerminalConfiguration().setCurrentLanguageCode(currentLanguage);
        if (statusResponse.getLanguageSelectedStatus() == IngenicoEmvLanguageSelectedStatus.MANUALLY_SELECTED) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.LANGUAGE_SELECTED_MANUALLY);
        } else if (statusResponse.getLanguageSelectedStatus() == IngenicoEmvLanguageSelectedStatus.AUTOMATICALLY_SELECTED) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.LANGUAGE_SELECTED_AUTOMATICALLY);
        }
    }

    /**
     * Emits a status only for a manual or automatic selection; other values stay silent.
     */
    private void updateApplicationSelectedStatus(IngenicoEmvStatusResponse statusResponse) {
        if (statusResponse.getApplicationSelectedStatus() == IngenicoEmvApplicationSelectedStatus.MANUALLY_SELECTED) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.APPLICATION_SELECTED_MANUALLY);
        } else if (statusResponse.getApplicationSelectedStatus() == IngenicoEmvApplicationSelectedStatus.AUTOMATICALLY_SELECTED) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.APPLICATION_SELECTED_AUTOMATICALLY);
        }
    }

    /**
     * Reports acceptance or rejection of the selected application; any other confirmation value
     * emits nothing.
     */
    private void updateApplicationConfirmedStatus(IngenicoEmvStatusResponse statusResponse) {
        if (statusResponse.getApplicationConfirmedStatus() == IngenicoEmvApplicationConfirmedStatus.CONFIRMATION_ACCEPTED) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.APPLICATION_SELECTION_ACCEPTED);
        } else if (statusResponse.getApplicationConfirmedStatus() == IngenicoEmvApplicationConfirmedStatus.CONFIRMATION_REJECTED) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.APPLICATION_SELECTION_REJECTED);
        }
    }

    /**
     * Only an entered offline PIN is reported.
     */
    private void updateOfflinePinStatus(IngenicoEmvStatusResponse statusResponse) {
        if (statusResponse.getOfflinePinEnteredStatus() == IngenicoEmvOfflinePinEnteredStatus.OFFLINE_PIN_ENTERED) {
            sendStatusUpdate(IngenicoRbaWrapperStatus.PIN_ENTRY_OFFLINE_ACCEPTED);
        }
    }

    private void beginEmvWaitingConfirmation() {
        // The waiting state's completion goes through gotoNextState, where
        // EMV_TXN_WAITING_CONFIRMATION leads to the authorization confirmation.
        EmvTransactionWaitingForConfirmationState.Listener listener = this::gotoNextState;
        EmvTransactionWaitingForConfirmationState state = new EmvTransactionWaitingForConfirmationState(listener);
        state.start();
        setCurrentState(state);
    }

    private void beginEmvWaitingResponse() {
        // Completion goes through gotoNextState, which leads from waiting for the response to the
        // authorization confirmation.
        EmvTransactionWaitingForResponseState.Listener listener = this::gotoNextState;
        EmvTransactionWaitingForResponseState state = new EmvTransactionWaitingForResponseState(listener);
        state.start();
        setCurrentState(state);
    }

    /**
     * The quick chip waiting state reports through a plain flow listener, and its finish leads to
     * the authorization confirmation.
     */
    private void beginEmvQuickChipWaitingResponse() {
        EmvQuickChipWaitingForResponseState state = new EmvQuickChipWaitingForResponseState();
        TransactionFlowListener listener = new TransactionFlowListener() {
            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };
        setCurrentState(state);
        state.attach(listener, rbaWrapper);
        state.start();
    }

    /**
     * When contactless is no longer in the working modes, no request state starts. The restart
     * flag is raised, the proximity modes are dropped and the reader's current action is stopped.
     * The flag is later consumed by RbaResponseHandler.handleEmvAuthorizationConfirmation when the
     * current state requires confirmation; for CHIP_PROXIMITY it calls resetEmvWithoutTransaction.
     */
    private void beginEmvAuthRequest() {

        if (cardSource == IngenicoCardSource.CHIP_PROXIMITY && !cardReaderModes.isIncluded(IngenicoCardReaderMode.CHIP_PROXIMITY)) {
            // contactless is not allowed: drop the proximity modes, restart the card read and stop the current action
            restartCardRead = true;
            cardReaderModes.removeMode(IngenicoCardReaderMode.CHIP_PROXIMITY);
            cardReaderModes.removeMode(IngenicoCardReaderMode.MSD_PROXIMITY);
            IngenicoOperation.softReset(rbaWrapper, IngenicoSoftResetType.ACTION_STOP, new IngenicoTerminalSoftResetOperationListener() {
                @Override
                public void onTerminalSoftResetStarted() {
                    commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthRequest - onTerminalSoftResetStarted");
                }

                @Override
                public void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                    commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthRequest - onTerminalSoftResetFailure");
                }
            });
        } else {

            TransactionFlowEmvAuthRequestListener listener = new TransactionFlowEmvAuthRequestListener() {
                @Override
                public void onEmvAuthRequestDataAvailable(IngenicoEmvAuthorizationRequest emvAuthorizationRequest) {
                    DefaultTransactionFlow.commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthRequest - onEmvAuthRequestDataAvailable");
                    DefaultTransactionFlow.this.handleEmvAuthRequestData(emvAuthorizationRequest);
                }

                @Override
                public void onEmvAuthRequestFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                    DefaultTransactionFlow.commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthRequest - Failure -> " + ingenicoRbaWrapperError);
                    DefaultTransactionFlow.this.endWithFailure(ingenicoRbaWrapperError, false);
                }

                @Override
                public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                    DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
                }

                @Override
                public void onStateFinished() {
                    DefaultTransactionFlow.this.gotoNextState();
                }
            };


            // From here on, a confirmation failure can no longer fall back to swipe.
            this.fallbackAllowed = false;

            EmvAuthRequestState emvAuthRequestTransactionState;
            // A quick chip card without preparation TLV uses the quick chip request state built
            // from the stored confirmation's TLV, which beginEmvAuthConfirmationForQuickChip saves
            // before calling here.
            if (!isQuickChipWithoutTlv()) {
                emvAuthRequestTransactionState = new EmvAuthRequestState();
            } else {
                emvAuthRequestTransactionState = new EmvQuickChipAuthRequestState(emvAuthorizationConfirmation.getTlvData());
            }

            setCurrentState(emvAuthRequestTransactionState);
            emvAuthRequestTransactionState.start(this.rbaWrapper, listener, getTransactionType());
            emvAuthRequestTransactionState.start();

        }
    }

    /**
     * Only US terminals look for extra charges. A contact chip with an extra charge uses the UPP
     * or default EMV processor; without one, the reader is told to resume and the request is still
     * processed. Proximity with a UPP device uses the UPP processor with NONE. A quick chip with
     * an extra charge uses a processor fed with the stored confirmation TLV. When a processor
     * takes over, processEmvAuthRequest is not called here.
     */
    private void handleEmvAuthRequestData(final IngenicoEmvAuthorizationRequest emvAuthorizationRequest) {
        boolean handledByDifferentProcessor = false;
        ECLCountryCode terminalCountryCode = configurationHelper.getTerminalCountryCode();

        // EXTRA CHARGE LOOKUPS
        if (terminalCountryCode == ECLCountryCode.US) {
            ECLExtraChargeType extraChargeLookupType = determineExtraChargeType();
            switch (cardSource) {
                case CHIP_CONTACT:
                    if (extraChargeLookupType != ECLExtraChargeType.NONE) {
                        ExtraChargeLookupProcessor processor;
                        if (IngenicoDeviceState.getInstance().hasUppDevice()) {
                            processor = new EmvContactUppExtraChargeLookupProcessor(this, flowListener, tlvData, rbaWrapper, emvAuthorizationRequest, extraChargeLookupType);
                        } else {
                            processor = new DefaultTransactionFlowEmvState(this, flowListener, tlvData, rbaWrapper, emvAuthorizationRequest, extraChargeLookupType);
                        }
                        extraChargeLookupProcessor = processor;
                        extraChargeLookupProcessor.resumeExtraChargeLookup();
                        handledByDifferentProcessor = true;
                    } else {
                        sendSetEmvTagData(IngenicoSetEmvTagDataCommandType.RESUME_AND_RUN_BUILTIN_SCREEN);
                    }
                    break;
                case CHIP_PROXIMITY:
                    if (IngenicoDeviceState.getInstance().hasUppDevice()) {
                        extraChargeLookupProcessor = new EmvContactlessUppProcessor(this, flowListener, rbaWrapper, emvAuthorizationRequest, ECLExtraChargeType.NONE);
                        extraChargeLookupProcessor.resumeExtraChargeLookup();
                        handledByDifferentProcessor = true;
                    }
                    break;
                case QUICK_CHIP_CONTACT:
                    if (extraChargeLookupType != ECLExtraChargeType.NONE) {
                        extraChargeLookupProcessor = new EmvQuickChipExtraChargeLookupProcessor(this, flowListener, emvAuthorizationConfirmation.getTlvData(), rbaWrapper, emvAuthorizationRequest, extraChargeLookupType);
                        extraChargeLookupProcessor.resumeExtraChargeLookup();
                        handledByDifferentProcessor = true;
                    }
                    break;
                default:
                    break;
            }
        }

        if (!handledByDifferentProcessor) {
            processEmvAuthRequest(emvAuthorizationRequest);
        }
    }

    /**
     * Builds the final EMV request: entry mode and provider from the card TLV, the CVM list and
     * result, merged TLV with the request's encryption fields, amounts, extra charge and language,
     * then the base fields. The listener gets the request, and gotoNextState moves from the
     * request state to waiting for the response.
     */
    void processEmvAuthRequest(IngenicoEmvAuthorizationRequest emvAuthorizationRequest) {
        String rawPosEntryMode;
        rawPosEntryMode = emvAuthorizationRequest.getTlvData().getEmvTagValue("9F39");
        // A blank raw value is not stored, but fromCode still receives it, so the entry mode is
        // whatever fromCode returns for blank input.
        if (StringUtil2.isNotBlank(rawPosEntryMode)) {
            emvAuthorizationRequest.setRawPosEntryMode(rawPosEntryMode);
        }
        ECLPosEntryMode posEntryMode = ECLPosEntryMode.fromCode(rawPosEntryMode);
        emvAuthorizationRequest.setPosEntryMode(posEntryMode);
        ECLEmvApplicationProviderRid applicationProvider = determineApplicationProvider(emvAuthorizationRequest.getTlvData());
        // The provider is written onto cardData, so cardholder verification and later readers of
        // the card see it.
        cardData.setApplicationProvider(applicationProvider);

        String cvmListHexString = emvAuthorizationRequest.getTlvData().getEmvTagValue("8E");
        cardholderValidationActions = new CardholderValidationActions(EmvCapabilityParser.parseCvmList(cvmListHexString));

        boolean doCvmrEvaluation = true;
        // A contactless card whose TLV lacks the CVM results tag is evaluated from that tag only
        // for MASTERCARD, AMEX and INTERAC; other providers get an outcome built from the reader's
        // signature flag.
        if (cardData.getCardSource() == IngenicoCardSource.CHIP_PROXIMITY && !emvAuthorizationRequest.getTlvData().getEmvTags().contains("9F34") ) {
            switch (applicationProvider) {
                case MASTERCARD:
                case AMEX:
                case INTERAC:
                    doCvmrEvaluation = true;
                    break;
                default:
                    doCvmrEvaluation = false;
            }
        }

        if (doCvmrEvaluation) {
            String cvmResultsHexString = emvAuthorizationRequest.getTlvData().getEmvTagValue("9F34");
            cardholderValidationOutcome = EmvCapabilityParser.parseCvmResult(cvmResultsHexString);
        } else {
            CardholderValidationMethod method = CardholderValidationMethod.UNKNOWN;
            CardholderValidationRule rule = CardholderValidationRule.UNKNOWN;
            CardholderValidationFailureAction failureAction = CardholderValidationFailureAction.UNKNOWN;
            CardholderValidationResult result = CardholderValidationResult.UNKNOWN;


            String ingenicoSignatureRequiredFlag = emvAuthorizationRequest.getTlvData().getNonEmvTagHexValueAsString(IngenicoNonEmvTag.SIGNATURE_REQUIRED_FLAG.getTagId());
            // A flag of exactly "1" yields a SIGNATURE outcome with an unknown result; any other
            // value, or no flag, leaves every part UNKNOWN.
            if (ingenicoSignatureRequiredFlag != null && ingenicoSignatureRequiredFlag.compareTo("1") == 0) {
                method = CardholderValidationMethod.SIGNATURE;
                rule = CardholderValidationRule.APPLY_ALWAYS_IF_SUPPORTED_BY_TERMINAL;
                failureAction = CardholderValidationFailureAction.APPLY_NEXT_METHOD;
                result = CardholderValidationResult.RESULT_UNKNOWN;
            }
            cardholderValidationOutcome = new CardholderValidationOutcome( method, rule, failureAction, result);
        }

        // The merge combines the request TLV with the preparation TLV. The encryption, PIN block
        // and key date fields are then copied from the request TLV onto the merged object.
        final IngenicoTlvData tlvData = tlvDataFactory.mergeTlvData(emvAuthorizationRequest.getTlvData(), this.tlvData);
        tlvData.setEncryptionKsn(emvAuthorizationRequest.getTlvData().getEncryptionKsn());
        tlvData.setTrackAllEncrypted(emvAuthorizationRequest.getTlvData().getTrackAllEncrypted());
        tlvData.setEncryptedPinBlockKsn(emvAuthorizationRequest.getTlvData().getEncryptedPinBlockKsn());
        tlvData.setEncryptedPinBlock(emvAuthorizationRequest.getTlvData().getEncryptedPinBlock());

        emvAuthorizationRequest.setCardSource(cardData.getCardSource());
        ECLMoney transactionBaseAmount = transactionFlowProperties.getTransactionBaseAmount();
        emvAuthorizationRequest.setTransactionBaseAmount(transactionBaseAmount);
        if (transactionFlowProperties.useGratuityFlow()) {
            if (gratuityAmount == null) {
                gratuityAmount = new ECLMoney(transactionBaseAmount.getCurrencyCode(), 0L);
            }
            emvAuthorizationRequest.setTransactionGratuityAmount(gratuityAmount);
        }
        emvAuthorizationRequest.setTransactionAuthAmount(getFinalTransactionAmount());
        emvAuthorizationRequest.setExtraChargeInfo(extraChargeInfo);
        tlvData.setEmvKeyDate(emvAuthorizationRequest.getTlvData().getEmvKeyDate());
        emvAuthorizationRequest.setTlvData(tlvData);
        ECLLanguageInformation transactionLanguage = tlvData.getTransactionLanguage();
        // An UNSET TLV language falls back to the reader's current language; a set one is written
        // into the terminal configuration.
        if (transactionLanguage.getLanguageCode() == ECLLanguageCode.UNSET) {
            transactionLanguage = IngenicoRbaVariables.getCurrentLanguageInformation(rbaWrapper);
        } else {
            configurationHelper.getTerminalConfiguration().setCurrentLanguageCode(transactionLanguage.getLanguageCode());
        }
        emvAuthorizationRequest.setTransactionLanguage(transactionLanguage);

        applyAuthorizationBaseFields(emvAuthorizationRequest);
        flowListener.onEmvAuthRequestDataAvailable(emvAuthorizationRequest);
        // This runs after the listener call, so the request is already delivered when the flow
        // moves to waiting for the response.
        gotoNextState();
    }

    /**
     * Non-US terminals always bypass the surcharge. PIN entry counts as supported unless the
     * device reports NO, so an unknown answer counts as supported. The mPOS mode depends only on
     * whether the platform is Android.
     */
    private void applyAuthorizationBaseFields(IngenicoTransactionFlowAuthorizationRequestBase authorizationRequestBase) {

        if (!isUsTerminal()) {
            // for non-US terminals always bypass surcharge
            authorizationRequestBase.bypassSurcharge();
        }
        authorizationRequestBase.setSupportPinEntryOnCardReader(IngenicoConfigurationHelper.getInstance().doesDeviceSupportPinCvm(rbaWrapper) != ECLTriState.NO);
        authorizationRequestBase.setMPosAcceptanceDeviceMode(IngenicoRbaWrapper.isPlatformAndroid() ? ECLMPosAcceptanceDeviceMode.MPOS_WITH_DONGLE : ECLMPosAcceptanceDeviceMode.NON_MPOS);
    }

    /**
     * Started by the reader's preparation message. The listener keeps the preparation TLV and
     * compares the four characters after the first "D" of one tag value with the first four
     * characters of the other value, ignoring case. For example, "4761D2512201" gives "2512",
     * which matches "251231". A mismatch fails with CardDataInvalid, as does a missing value
     * unless the transaction is a refund.
     */
    private void beginEmvTransactionPreparation() {
        TransactionFlowEmvTransactionPreparationListener listener = new TransactionFlowEmvTransactionPreparationListener() {
            @Override
            public void onEmvTransactionPreparationDataAvailable(IngenicoEmvTransactionPreparation emvTransactionPreparation) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvTransactionPreparation - onEmvTransactionPreparationDataAvailable");
                // Stored before validation, so even a rejected card leaves its TLV in the field.
                tlvData = emvTransactionPreparation.getTlvData();
                String emvTrack2Data = tlvData.getEmvTagValue("57");
                String track2Data = tlvData.getEmvTagValue("5F24");

                if (emvTrack2Data == null || emvTrack2Data.isEmpty() || track2Data == null || track2Data.isEmpty()){
                    if(transactionFlowProperties.getTransactionType().isRefund()) {
                        onStateFinished();
                    } else {
                        endWithFailure(IngenicoRbaWrapperError.EmvError.CardDataInvalid, false);
                    }
                }

                else {

                    // Without a "D", indexOf gives -1 and idx becomes 0, so the first four
                    // characters are compared. Values too short for either substring throw
                    // StringIndexOutOfBoundsException.
                    int idx = emvTrack2Data.toUpperCase().indexOf("D") + 1;
                    // expiration date extracted from EMV track2 data
                    String emvExpDate = emvTrack2Data.substring(idx, idx + 4);
                    // actual expiration date
                    String expDate = track2Data.substring(0, 4);

                    if (emvExpDate.equalsIgnoreCase(expDate)) {
                        onStateFinished();
                    } else {
                        endWithFailure(IngenicoRbaWrapperError.EmvError.CardDataInvalid, false);
                    }
                }

            }

            @Override
            public void onEmvTransactionPreparationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvTransactionPreparation - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        EmvTransactionPreparationResponseState emvTransactionPreparationTransactionState = new EmvTransactionPreparationResponseState();
        setCurrentState(emvTransactionPreparationTransactionState);
        emvTransactionPreparationTransactionState.start(this.rbaWrapper, listener);
        emvTransactionPreparationTransactionState.start();
    }

    /**
     * Adjusts the terminal CVM capabilities for the selected AID before the reader continues.
     * Pinless debit applies when it is enabled, the AID is a common debit AID and the final amount
     * is at or below the threshold: with a threshold of 5000 and an amount of 5000, all three PIN
     * methods are dropped. Otherwise a Canadian terminal drops online enciphered PIN. With neither
     * rule the capabilities go back unchanged.
     */
    private void beginEmvTerminalCapabilities() {
        TransactionFlowEmvTerminalCapabilitiesListener listener = new TransactionFlowEmvTerminalCapabilitiesListener() {
            @Override
            public void onEmvTerminalCapabilitiesDataAvailable(IngenicoEmvTerminalCapabilities emvTerminalCapabilities) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvTerminalCapabilities - onEmvTerminalCapabilitiesDataAvailable");
                String aid = emvTerminalCapabilities.getAid();
                Set<EmvTerminalCvmCapabilityType> newTerminalCvmCapabilities = null;
                IngenicoTerminalConfiguration serverTerminalConfiguration = configurationHelper.getServerTerminalConfiguration();
                ECLCountryCode terminalCountryCode = configurationHelper.getTerminalCountryCode();
                ECLPinlessDebitPreference pinlessDebitPreference = (serverTerminalConfiguration != null) ? serverTerminalConfiguration.getPinlessDebitPreference() : null;

                IngenicoEmvTerminalCapabilities newTerminalCapabilities;
                if ( pinlessDebitPreference != null && pinlessDebitPreference.isPinlessDebitEnabled() && ECLEmvApplicationProviderRid.isCommonDebitAid(aid)
                        && DefaultTransactionFlow.this.getFinalTransactionAmount().getAmount() <= pinlessDebitPreference.getPinlessDebitThresholdAmount().getAmount() ) {
                    // pinless debit below the threshold: remove the PIN CVM capabilities
                    newTerminalCvmCapabilities = emvTerminalCapabilities.getCvmCapabilities();
                    Set<EmvTerminalCvmCapabilityType> pinCvmCapabilities = EnumSet.of(
                            EmvTerminalCvmCapabilityType.PLAINTEXT_PIN_VERIFICATION_BY_ICC,
                            EmvTerminalCvmCapabilityType.ENCIPHERED_PIN_VERIFICATION_ONLINE,
                            EmvTerminalCvmCapabilityType.ENCIPHERED_PIN_VERIFICATION_OFFLINE
                    );
                    newTerminalCvmCapabilities.removeAll(pinCvmCapabilities);
                } else if ( terminalCountryCode == ECLCountryCode.CA ) {
                    // Canada: disallow online PIN by removing it from the terminal CVM capabilities
                    newTerminalCvmCapabilities = emvTerminalCapabilities.getCvmCapabilities();
                    newTerminalCvmCapabilities.remove(EmvTerminalCvmCapabilityType.ENCIPHERED_PIN_VERIFICATION_ONLINE);
                }

                // A new capabilities object carries over the AID, input and security capabilities
                // and holds the edited CVM set.
                if (newTerminalCvmCapabilities != null) {
                    newTerminalCapabilities = new IngenicoEmvTerminalCapabilities();
                    newTerminalCapabilities.setAid(aid);
                    newTerminalCapabilities.setCardInputCapabilities(emvTerminalCapabilities.getCardInputCapabilities()); // no change
                    newTerminalCapabilities.setCvmCapabilities(newTerminalCvmCapabilities);
                    newTerminalCapabilities.setSecurityCapabilities(emvTerminalCapabilities.getSecurityCapabilities()); // no change
                } else {
                    // no change
                    newTerminalCapabilities = emvTerminalCapabilities;
                }

                // The capabilities are sent and the state finishes at once, without waiting for a
                // result.
                IngenicoOperation ingenicoOperation = new IngenicoOperation(rbaWrapper);
                ingenicoOperation.setEmvTerminalCapabilities(newTerminalCapabilities);

                onStateFinished();
            }

            @Override
            public void onEmvTerminalCapabilitiesFailure() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvTerminalCapabilities - onEmvTerminalCapabilitiesFailure");
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        EmvTerminalCapabilitiesState emvTransactionTerminalCapabilitiesState = new EmvTerminalCapabilitiesState();
        setCurrentState(emvTransactionTerminalCapabilitiesState);
        emvTransactionTerminalCapabilitiesState.start(this.rbaWrapper, listener);
        emvTransactionTerminalCapabilitiesState.start();
    }

    /**
     * Forwards the card's application list to the flow listener and finishes right away. The
     * caller's choice comes back later through sendEmvApplicationSelectionResponse, and a failure
     * ends with GeneralError.
     */
    private void beginEmvExtApplicationSelectionRequest() {
        TransactionFlowEmvExtApplicationSelectionRequestListener listener = new TransactionFlowEmvExtApplicationSelectionRequestListener() {
            @Override
            public void onEmvExtApplicationSelectionRequestDataAvailable(IngenicoEmvExtApplicationSelectionRequest request) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvExtApplicationSelectionRequest - onEmvExtApplicationSelectionRequestDataAvailable");
                flowListener.onEmvExtApplicationSelectionRequired(request.getApplicationList());
                onStateFinished();
            }

            @Override
            public void onEmvExtApplicationSelectionRequestFailure() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvExtApplicationSelectionRequest - onEmvExtApplicationSelectionRequestFailure");
                endWithFailure(IngenicoRbaWrapperError.GeneralError.GeneralError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        EmvExtApplicationSelectionRequestState emvExtApplicationSelectionRequestTransactionState = new EmvExtApplicationSelectionRequestState();
        setCurrentState(emvExtApplicationSelectionRequestTransactionState);
        emvExtApplicationSelectionRequestTransactionState.attach(this.rbaWrapper, listener);
        emvExtApplicationSelectionRequestTransactionState.start();
    }

    /**
     * Sends the caller's application choice to the reader; a failure ends the transaction.
     */
    private void beginEmvExtApplicationSelectionResponse(IngenicoEmvExtApplicationSelectionResponse emvExtApplicationSelectionResponse) {
        commerceLogger.debug("[INGENICO] - DefaultTransactionFlow::onStateEmvExtApplicationSelectionResponse");
        TransactionFlowEmvExtApplicationSelectionResponseListener listener = new TransactionFlowEmvExtApplicationSelectionResponseListener() {
            @Override
            public void onEmvExtApplicationSelectionResponseSuccess() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvExtApplicationSelectionResponse - Success");
                onStateFinished();
            }

            @Override
            public void onEmvExtApplicationSelectionResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvExtApplicationSelectionResponse - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }

        };

        EmvExtApplicationSelectionResponseState emvExtApplicationSelectionResponseTransactionState = new EmvExtApplicationSelectionResponseState();
        setCurrentState(emvExtApplicationSelectionResponseTransactionState);
        emvExtApplicationSelectionResponseTransactionState.attach(this.rbaWrapper, listener);
        emvExtApplicationSelectionResponseTransactionState.setResponse(emvExtApplicationSelectionResponse);
        emvExtApplicationSelectionResponseTransactionState.start();
    }

    /**
     * A swipe after preparation restarts the read in EMV mode. Otherwise the listener hears about
     * a removal or a device-cancelled read. CardNotSupported or CardDataInvalid, before an
     * authorization request state has started, switches to fallback modes and goes through initial
     * card removal, the amount and a new card read; every other error fails.
     */
    private void handleEmvAuthConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {

        if (isSwipeWithPreparation()) {
            transactionPreparationResponseReceived = false;
            putCardReaderInReadyToStartModeAndThenSetTransactionTypeForEmvCardRead();
        } else {
            switch (ingenicoRbaWrapperError.getCode()) {
                case CardRemoved:
                    sendStatusUpdate(IngenicoRbaWrapperStatus.CARD_REMOVED);
                    break;
                case CancelledCardReadOnDevice:
                    if (cardSource == IngenicoCardSource.CHIP_CONTACT || cardSource == IngenicoCardSource.QUICK_CHIP_CONTACT) {
                        sendStatusUpdate(IngenicoRbaWrapperStatus.CARD_REMOVE_PROMPTED);
                    }
                    break;
                default:
                    break;
            }

            if (fallbackAllowed && isEmvFallbackError(ingenicoRbaWrapperError)) {
                applyFallbackReaderModes();
                beginEmvRemoveCard(true);
            } else {
                endWithFailure(ingenicoRbaWrapperError, false);
            }
        }
    }

    /**
     * On approval with reversals allowed, a card that does not approve produces
     * SMARTCARD_REVERSING and authApproved false; on other approvals, missing CVM data is filled
     * from the confirmation. The listener always sees the confirmation, and an extra charge
     * processor may hold back the finish. A stored quick chip confirmation is handed to the state.
     */
    private void beginEmvAuthConfirmation() {
        TransactionFlowEmvAuthConfirmationListener listener = new TransactionFlowEmvAuthConfirmationListener() {
            @Override
            public void onEmvAuthConfirmationDataAvailable(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthConfirmation - onEmvAuthConfirmationDataAvailable");

                if (authApproved) { // transaction approved?
                    if (transactionFlowProperties.isReverseAllowed() && !isConfirmationApproved(emvAuthorizationConfirmation)) {
                        // the card did not approve the transaction as well: a reversal is requested
                        onStatusUpdate(IngenicoRbaWrapperStatus.SMARTCARD_REVERSING);
                        authApproved = false;
                    } else {
                        applyCvmFromConfirmation(emvAuthorizationConfirmation);
                    }
                }

                flowListener.onEmvAuthConfirmationDataAvailable(emvAuthorizationConfirmation);
                if (extraChargeLookupProcessor == null || !(extraChargeLookupProcessor.onEmvAuthorizationConfirmation(emvAuthorizationConfirmation))) {
                    onStateFinished();
                }
            }

            @Override
            public void onEmvAuthConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthConfirmation - Failure -> " + ingenicoRbaWrapperError);
                handleEmvAuthConfirmationFailure(ingenicoRbaWrapperError);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        EmvAuthConfirmationState emvAuthConfirmationTransactionState = new EmvAuthConfirmationState();
        setCurrentState(emvAuthConfirmationTransactionState);
        emvAuthConfirmationTransactionState.start(this.rbaWrapper, listener, this.authApproved, transactionFlowProperties.isReverseAllowed());
        // A confirmation stored on the quick chip or money transfer path is given to the state, so
        // it can be used as the confirmation data.
        if (this.emvAuthorizationConfirmation != null) {
            emvAuthConfirmationTransactionState.setConfirmation(this.emvAuthorizationConfirmation);
        }
        emvAuthConfirmationTransactionState.start();
    }

    /**
     * For a quick chip card without TLV, the confirmation comes before the authorization request.
     * It is stored, removal is prompted, and the EMV authorization request begins with that
     * confirmation's TLV.
     */
    private void beginEmvAuthConfirmationForQuickChip() {
        final DefaultTransactionFlow flow = this;
        TransactionFlowEmvAuthConfirmationListener listener = new TransactionFlowEmvAuthConfirmationListener() {
            @Override
            public void onEmvAuthConfirmationDataAvailable(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthConfirmationForQuickChip - onEmvAuthConfirmationDataAvailable");
                flow.emvAuthorizationConfirmation = emvAuthorizationConfirmation;
                onStatusUpdate(IngenicoRbaWrapperStatus.CARD_REMOVE_PROMPTED);
                DefaultTransactionFlow.this.beginEmvAuthRequest();
            }

            @Override
            public void onEmvAuthConfirmationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthConfirmationForQuickChip - Failure -> " + ingenicoRbaWrapperError);
                handleEmvAuthConfirmationFailure(ingenicoRbaWrapperError);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        EmvAuthConfirmationState emvAuthConfirmationTransactionState = new EmvAuthConfirmationState();
        setCurrentState(emvAuthConfirmationTransactionState);
        emvAuthConfirmationTransactionState.start(this.rbaWrapper, listener, this.authApproved, transactionFlowProperties.isReverseAllowed());
        emvAuthConfirmationTransactionState.start();
    }

    /**
     * Fills only missing values, so CVM data from processEmvAuthRequest or from the signature
     * rules in handleAuthResponse is kept.
     */
    void applyCvmFromConfirmation(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {
        if (this.cardholderValidationActions == null) {
            // if it was generated locally, it would have been set.
            String cvmListHexString = emvAuthorizationConfirmation.getTlvData().getEmvTagValue("8E");
            cardholderValidationActions = new CardholderValidationActions(EmvCapabilityParser.parseCvmList(cvmListHexString));
        }
        if (cardholderValidationOutcome == null) {
            String cvmResultsHexString = emvAuthorizationConfirmation.getTlvData().getEmvTagValue("9F34");
            cardholderValidationOutcome = EmvCapabilityParser.parseCvmResult(cvmResultsHexString);
        }
    }

    /**
     * True only for APPROVED or COMPLETED codes; a missing code tag gives false.
     */
    static boolean isConfirmationApproved(IngenicoEmvAuthorizationConfirmation authorizationConfirmation) {
        IngenicoTlvData tlvData = authorizationConfirmation.getTlvData();
        String responseCodeString = tlvData.getNonEmvTagHexValueAsString(IngenicoNonEmvTag.CONFIRMATION_RESPONSE_CODE.getTagId());
        boolean result = false;
        if (responseCodeString != null) {
            IngenicoConfirmationResponseCode responseCode = IngenicoConfirmationResponseCode.getByCode(responseCodeString);
            result = (responseCode == IngenicoConfirmationResponseCode.APPROVED || responseCode == IngenicoConfirmationResponseCode.COMPLETED);
        }
        return result;
    }

    /**
     * Only these two errors allow fallback to swipe.
     */
    private boolean isEmvFallbackError(IngenicoRbaWrapperError error) {
        return error == IngenicoRbaWrapperError.EmvError.CardNotSupported || error == IngenicoRbaWrapperError.EmvError.CardDataInvalid;
    }

    /**
     * Puts the card reader into EMV mode, resets it to ready-to-start and then sets the transaction type again.
     */
    void putCardReaderInReadyToStartModeAndThenSetTransactionTypeForEmvCardRead() {
        // The old lookup processor is dropped so it cannot intercept events of the new EMV read.
        extraChargeLookupProcessor = null;

        commerceLogger.debug("[INGENICO] - DefaultTransactionFlow::putCardReaderInReadyToStartModeAndThenSetTransactionTypeForEmvCardRead - enter");
        this.emvModeEnabled = true;
        commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: putCardReaderInReadyToStartModeAndThenSetTransactionTypeForEmvCardRead - disable non-emv interfaces");
        // Non-EMV interfaces are switched off in the working modes before the reset.
        cardReaderModes.inEMVMode();
        IngenicoTerminalSoftResetOperationListener localSoftResetListener = new IngenicoTerminalSoftResetOperationListener() {

            public void onTerminalSoftResetStarted() {
                commerceLogger.info("[INGENICO] - DefaultTransactionFlow::putCardReaderInReadyToStartModeAndThenSetTransactionTypeForEmvCardRead::onTerminalSoftResetStarted()");
                IngenicoOperation.beep(DefaultTransactionFlow.this.rbaWrapper, IngenicoBeepType.ATTENTION_REQUESTED_NON_ERROR);
                // After the reset starts, the flow beeps and sets the transaction type again,
                // which leads through the amount to a fresh card read.
                beginSetTransactionType();
            }

            public void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.error("[INGENICO] - DefaultTransactionFlow::putCardReaderInReadyToStartModeAndThenSetTransactionTypeForEmvCardRead {}", ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

        };
        IngenicoOperation.resetToReadyToStart(this.rbaWrapper, localSoftResetListener);
    }

    /**
     * Can be called from any state and replaces it with the failed state, which gets the
     * externalError flag. Whichever failed callback the state uses finishes into EMV_TXN_FAILED
     * and then finishTransaction; only the variant with an error notifies the flow listener.
     */
    void endWithFailure(final IngenicoRbaWrapperError error, final boolean externalError) {
        TransactionFlowEmvTransactionFailedListener listener = new TransactionFlowEmvTransactionFailedListener() {
            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }

            public void onEmvTransactionFailed(IngenicoRbaWrapperError error) {
                flowListener.onEmvTransactionFailed(error);
                onStateFinished();
            }

            public void onEmvTransactionFailed() {
                onStateFinished();
            }
        };

        EmvTransactionFailedState emvTransactionFailedTransactionState = new EmvTransactionFailedState();
        setCurrentState(emvTransactionFailedTransactionState);
        emvTransactionFailedTransactionState.configure(this.rbaWrapper, listener, error, externalError);
        emvTransactionFailedTransactionState.start();
    }

    /**
     * Lets the extra charge processor react first, then reports completion to the listener and
     * finishes into EMV_TXN_COMPLETE and finishTransaction.
     */
    void beginEmvTransactionCompleted() {
        TransactionFlowEmvTransactionCompletedListener listener = new TransactionFlowEmvTransactionCompletedListener() {
            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }

            public void onEmvTransactionCompleted() {
                if (extraChargeLookupProcessor != null) {
                    extraChargeLookupProcessor.onStateStarted();
                }

                onStatusUpdate(IngenicoRbaWrapperStatus.CARD_READER_TRANSACTION_COMPLETED);
                flowListener.onEmvTransactionCompleted();
                onStateFinished();
            }
        };


        EmvTransactionCompletedState emvTransactionCompleteTransactionState = new EmvTransactionCompletedState();
        setCurrentState(emvTransactionCompleteTransactionState);
        emvTransactionCompleteTransactionState.setListener(listener);

        emvTransactionCompleteTransactionState.start();
    }

    /**
     * The processor receives the outcome's total or, for a null outcome, the base amount. With no
     * processor the flow fails with GeneralError.
     */
    private void processExtraChargeLookupOutcome(IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome) {
        if (extraChargeLookupProcessor != null) {
            extraChargeLookupProcessor.onExtraChargeLookupOutcome(extraChargeLookupOutcome, currentState, (extraChargeLookupOutcome != null) ? extraChargeLookupOutcome.totalAmount : transactionFlowProperties.getTransactionBaseAmount());
        } else {
            commerceLogger.error("[INGENICO] - DefaultTransactionFlow :: onStateExtraChargeLookupOutcome - Failure -> no extra charge Lookup processor is defined");
            endWithFailure(IngenicoRbaWrapperError.GeneralError.GeneralError, false);
        }
    }

    void setRestartCardRead(Boolean needRestartCardRead) {
        this.restartCardRead = needRestartCardRead;
    }

    boolean shouldRestartCardRead() {
        return restartCardRead;
    }

    /**
     * Set by the extra charge processors; cleared before the state handling the EMV authorization
     * request starts.
     */
    volatile boolean authRequestPending = false;
    private volatile boolean cancelRequested = false;
    private volatile boolean cardChangeRequested = false;
    private ExtraChargeLookupState extraChargeLookupState = null;

    void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    /**
     * A null argument counts as false.
     */
    void setCardChangeRequested(Boolean cardChangeRequested) {
        this.cardChangeRequested = Boolean.TRUE.equals(cardChangeRequested);
    }

    void setExtraChargeLookupState(ExtraChargeLookupState extraChargeLookupState) {
        // Uses the same lock as createExtraChargeLookupState, so creating a state and storing one
        // do not interleave.
        synchronized (stateLock) {
            this.extraChargeLookupState = extraChargeLookupState;
        }
    }

    void setExtraChargeInfo(ECLExtraChargeInfo extraChargeInfo) {
        this.extraChargeInfo = extraChargeInfo;
    }

    /**
     * The extra charge processor may take the response. Otherwise the response state is installed
     * and authApproved updated. When a confirmation is already stored, as on the quick chip and
     * money transfer paths, the approved or declined message is shown and confirmation begins
     * without running the response state.
     */
    private void beginEmvAuthResponse(IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
        commerceLogger.debug("[INGENICO] - DefaultTransactionFlow::onStateEmvAuthResponse");

        if (extraChargeLookupProcessor != null && extraChargeLookupProcessor.onEmvAuthorizationResponse(emvAuthorizationResponse)) {
            return;
        }

        TransactionFlowEmvAuthResponseListener listener = new TransactionFlowEmvAuthResponseListener() {
            @Override
            public void onEmvAuthResponseSuccess() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthResponse - Success");
                onStateFinished();
            }

            @Override
            public void onEmvAuthResponseFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateEmvAuthResponse - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        EmvAuthResponseState emvAuthResponseTransactionState = new EmvAuthResponseState();
        setCurrentState(emvAuthResponseTransactionState);
        updateAuthApproved(emvAuthorizationResponse);
        if (emvAuthorizationConfirmation != null) {
            sendPredefinedMessage(authApproved ? IngenicoPredefinedMessageType.TXN_APPROVED : IngenicoPredefinedMessageType.TXN_DECLINED);
            beginEmvAuthConfirmation();
        } else {
            emvAuthResponseTransactionState.start(this.rbaWrapper, listener);
            emvAuthResponseTransactionState.setResponse(emvAuthorizationResponse);
            emvAuthResponseTransactionState.start();
        }
    }

    /**
     * Quick chip without TLV: on approval, the APPROVED code is written into the stored
     * confirmation's TLV, so isConfirmationApproved later sees it. If the current state does not
     * handle the response, confirmation begins.
     */
    private void handleEmvAuthResponse(IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
        updateAuthApproved(emvAuthorizationResponse);
        if (authApproved) {
            byte[] approved = IngenicoConfirmationResponseCode.APPROVED.getCode().getBytes(StandardCharsets.UTF_8);
            emvAuthorizationConfirmation.getTlvData().putNonEmvTagValue(IngenicoNonEmvTag.CONFIRMATION_RESPONSE_CODE.getTagId(), HexDataUtil.byteArrayToHexString(approved));
        }
        if (!currentState.handleEmvAuthorizationResponse(emvAuthorizationResponse)) {
            beginEmvAuthConfirmation();
        }
    }

    private void updateAuthApproved(IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {
        // Whatever isApproved says about the result replaces the previous value, so a later
        // response overrides an earlier one.
        authApproved = ECLTransactionAuthorizationResult.isApproved(emvAuthorizationResponse.getTransactionAuthorizationResult());
    }

    /**
     * Builds a new ECLMoney from the base, so adding gratuity never changes the base. Gratuity
     * counts only in the gratuity flow and only once entered: a base of 2000 with a gratuity of
     * 300 gives 2300, and without gratuity the result equals the base.
     */
    private ECLMoney getFinalTransactionAmount() {
        ECLMoney transactionBaseAmount = transactionFlowProperties.getTransactionBaseAmount();
        ECLMoney authAmount = new ECLMoney(transactionBaseAmount.getCurrencyCode(), transactionBaseAmount.getAmount());
        if (transactionFlowProperties.useGratuityFlow()) {
            if (gratuityAmount != null) {
                authAmount = ECLMoneyUtil.add(authAmount, gratuityAmount);
            }
        }
        return authAmount;
    }


    /**
     * Requires the flow properties to be set.
     */
    IngenicoTransactionType getTransactionType() {
        return transactionFlowProperties.getTransactionType();
    }

    /**
     * The initial variant is used by the retry, fallback and restart paths; the other is used
     * after an approved confirmation that needs a signature. Both return through gotoNextState.
     */
    private void beginEmvRemoveCard(boolean isInitial) {
        EmvTransactionRemoveCardState.Listener listener = this::gotoNextState;

        EmvTransactionRemoveCardState state;
        if (isInitial) {
            state = new EmvTransactionRemoveCardInitiallyState(this.rbaWrapper, listener);
        } else {
            state = new EmvTransactionRemoveCardState(this.rbaWrapper, listener);
        }

        setCurrentState(state);
        state.start();
    }

    /**
     * True only when a CVM outcome exists and asks for signature capture.
     */
    private boolean isChangeCardRequired() {
        final CardholderValidationOutcome outcome = this.cardholderValidationOutcome;
        boolean ret = (outcome != null && outcome.isSignatureCaptureNeeded());
        return ret;
    }


    /**
     * Signature requests and captured signatures go to the flow listener. Success completes the
     * transaction, and failure ends it with the state's own external flag.
     */
    void beginCardholderVerification() {
        TransactionFlowCardholderVerificationListener listener = new TransactionFlowCardholderVerificationListener() {
            @Override
            public void onCardholderVerificationSuccess() {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateCardholderVerification - Success");
                onStateFinished();
            }

            @Override
            public void onCardholderVerificationFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError, boolean isExternalError) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateCardholderVerification - Failure -> " + ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, isExternalError);
            }

            @Override
            public void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse signatureCaptureResponse) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateCardholderVerification - onSignatureCaptureDataAvailable");
                flowListener.onSignatureCaptureDataAvailable(signatureCaptureResponse);
            }

            @Override
            public void onSignatureRequired(IngenicoSignatureRequestReason signatureRequestReason) {
                commerceLogger.debug("[INGENICO] - DefaultTransactionFlow :: onStateCardholderVerification - onSignatureRequired");
                flowListener.onSignatureRequired(signatureRequestReason);
            }

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                DefaultTransactionFlow.this.sendStatusUpdate(statusUpdate);
            }

            @Override
            public void onStateFinished() {
                gotoNextState();
            }
        };

        CardholderVerificationState cardholderVerificationTransactionState = new CardholderVerificationState();
        setCurrentState(cardholderVerificationTransactionState);
        cardholderVerificationTransactionState.start(this.rbaWrapper, listener, cardholderValidationOutcome, cardData, transactionFlowProperties.getSignatureOption(), configurationHelper.getTerminalCountryCode());

        cardholderVerificationTransactionState.start();

    }

    /**
     * Discards every edit made to the working modes and starts again from the configured ones.
     */
    void resetCardReaderModes() {
        cardReaderModes = new CardReaderModes(transactionFlowProperties.getSupportedCardReaderModes());
    }

    public boolean isCardRemovedPromptNotificationSent() {
        return cardRemovedPromptSent;
    }

    public void setCardRemovedPromptNotificationSent(boolean cardRemovedPromptNotificationSent) {
        cardRemovedPromptSent = cardRemovedPromptNotificationSent;
    }

    /**
     * Records remove prompts even when no listener is set, so isCardRemovedPromptNotificationSent
     * stays accurate.
     */
    public void sendStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
        if (statusUpdate == IngenicoRbaWrapperStatus.CARD_REMOVE_PROMPTED) {
            cardRemovedPromptSent = true;
        }
        IngenicoDefaultTransactionFlowListener listener = this.flowListener;
        if (listener != null) {
            listener.onStatusUpdate(statusUpdate);
        }
    }

    /**
     * The terminal configuration is updated before the listener hears of the change.
     */
    private void notifyLanguageChanged(ECLLanguageCode language) {
        configurationHelper.getTerminalConfiguration().setCurrentLanguageCode(language);
        IngenicoDefaultTransactionFlowListener listener = this.flowListener;
        if (listener != null) {
            listener.onLanguageChangedOnCardReader(new ECLLanguageInformation(language, configurationHelper.getTerminalCountryCode()));
        }
    }

    /**
     * Returns the old value and stores the new one: calling with false after true returns true and
     * leaves false.
     */
    public boolean getAndSetDisplayTransactionApprovalWithSurchargeDeclined(boolean displayTransactionApprovalWithSurchargeDeclined) {
        boolean retVal = displayApprovalWithSurchargeDeclined;
        displayApprovalWithSurchargeDeclined = displayTransactionApprovalWithSurchargeDeclined;
        return retVal;
    }

    void setDisplayApprovalWithSurchargeDeclined(boolean displayTransactionApprovalWithSurchargeDeclined) {
        displayApprovalWithSurchargeDeclined = displayTransactionApprovalWithSurchargeDeclined;
    }

    /**
     * The old state's onExit runs before the replacement, so call this before starting the new
     * state. A null old or new state is only logged.
     */
    void setCurrentState(TransactionState transactionState) {
        if (this.currentState == null ) {
            commerceLogger.error("unexpected null");
        } else {
            this.currentState.onExit();
        }
        if (transactionState == null) {
            commerceLogger.error("setting to null");
        }
        commerceLogger.debug("set state to {} from {}", (transactionState == null ? "null" : transactionState.getStateType().toString()), (this.currentState != null ? this.currentState.getStateType().toString() : "null"));
        this.currentState = transactionState;
    }

    /**
     * Forwards an RBA message received during the transaction to the current state.
     * @param messageId rba message id
     */
    void handleRbaMessage(MESSAGE_ID messageId) {
        // No null check; this relies on currentState having been set.
        currentState.handleRbaMessage(messageId);
    }

    /**
     * The answer to a cancel request: refuse, cancel only the signature, or cancel the whole
     * transaction.
     */
    public enum CancelAction {
        unableToCancel, cancelSignature, cancelTransaction
    }

    /**
     * The extra charge processor decides first when it returns non-null. During cardholder
     * verification only the signature is cancelled. During an authorization request or wait, the
     * transaction is cancelled only when the caller does not wait for a response. After that point
     * the request is refused, and any other state, or no state, cancels the whole transaction.
     */
    public CancelAction doWhatWithCancel(boolean cancelWithoutWaitingForResponse) {
        if (extraChargeLookupProcessor != null) {
            CancelAction retVal = extraChargeLookupProcessor.determineCancelAction(cancelWithoutWaitingForResponse);
            if (retVal != null) {
                return retVal;
            }
        }
        if (currentState != null) {
            TransactionStateType stateType = currentState.getStateType();
            commerceLogger.info("[INGENICO] - doWhatWithCancel (state: {})", stateType);
            switch (stateType) {

                case CARDHOLDER_VERIFICATION:
                    return CancelAction.cancelSignature;
                case EMV_TXN_AUTH_REQUEST:
                case EMV_TXN_AUTH_REQUEST_QUICKCHIP:
                case EMV_TXN_AUTH_WAITING_RESPONSE:
                case EMV_TXN_AUTH_WAITING_RESPONSE_QUICKCHIP:
                case TXN_AUTH_REQUEST:
                case TXN_AUTH_WAITING_RESPONSE:
                    return cancelWithoutWaitingForResponse ? CancelAction.cancelTransaction : CancelAction.unableToCancel;
                case EMV_TXN_WAITING_CONFIRMATION:
                case EMV_TXN_COMPLETE:
                case EMV_TXN_FAILED:
                case FINALIZED:
                    return DefaultTransactionFlow.CancelAction.unableToCancel;
            }
        }
        return CancelAction.cancelTransaction;
    }

    /**
     * Like the EMV mode restart, but it also clears the restart flag, leaves the working modes as
     * they are, and returns to the amount instead of the transaction type, so modes removed
     * earlier stay removed for the new read.
     */
    void resetEmvWithoutTransaction() {
        extraChargeLookupProcessor = null;
        restartCardRead = false;
        this.emvModeEnabled = true;

        IngenicoTerminalSoftResetOperationListener localSoftResetListener = new IngenicoTerminalSoftResetOperationListener() {

            public void onTerminalSoftResetStarted() {
                commerceLogger.info("[INGENICO] - DefaultTransactionFlow::handleEmvAuthorizationConfirmation::onTerminalSoftResetStarted()");
                IngenicoOperation.beep(DefaultTransactionFlow.this.rbaWrapper, IngenicoBeepType.ATTENTION_REQUESTED_NON_ERROR);
                beginSetTransactionAmount();
            }

            public void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                commerceLogger.error("[INGENICO] - DefaultTransactionFlow::handleEmvAuthorizationConfirmation {}", ingenicoRbaWrapperError);
                endWithFailure(ingenicoRbaWrapperError, false);
            }
        };
        IngenicoOperation.resetToReadyToStart(this.rbaWrapper, localSoftResetListener);
    }

    /**
     * Turns the TLV into a tag-to-value map for provider detection; a null TLV or null tags give
     * UNKNOWN.
     */
    private ECLEmvApplicationProviderRid determineApplicationProvider(IngenicoTlvData tlvData) {
        ECLEmvApplicationProviderRid applicationProvider;
        if (tlvData != null && tlvData.getEmvTags() != null) {
            Map<String, String> tagToValueMap = new HashMap<>();
            for (String tag : tlvData.getEmvTags()) {
                tagToValueMap.put(tag, tlvData.getEmvTagValue(tag));
            }
            applicationProvider = ECLEmvApplicationProviderRid.determineApplicationProviderFromTlvDataMap(tagToValueMap);
        } else {
            applicationProvider = ECLEmvApplicationProviderRid.UNKNOWN;
        }
        return applicationProvider;
    }

    /**
     * An unattended keyless device refuses refunds and balance inquiries; null properties pass
     * this check.
     */
    private IngenicoRbaWrapperError checkUnsupportedTransaction(IngenicoTransactionFlowProperties properties) {
        if (IngenicoConfigurationHelper.getInstance().isUnattendedKeylessDevice() && properties != null
                && (properties.getTransactionType().isRefund()
                || properties.getTransactionType().isBalanceInquiry()
        )) {
            return IngenicoRbaWrapperError.TransactionError.TransactionTypeNotSupported;
        }
        return null;
    }

    /**
     * Needs both a quick chip source and no preparation TLV.
     */
    private boolean isQuickChipWithoutTlv() {
        return IngenicoCardSource.isQuickChip(cardSource) && tlvData == null;
    }

    boolean isMoneyTransferOct() {
        return transactionFlowProperties.getTransactionType() == IngenicoTransactionType.MONEY_TRANSFER_OCT;
    }

    private void sendPredefinedMessage(IngenicoPredefinedMessageType messageType) {
        IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
        request.setPredefinedMessageType(messageType);
        // No listener is given for the message, so its result is not observed.
        IngenicoOperation.showPredefinedMessage(rbaWrapper, request, null);
    }

    /**
     * Receives reader messages from the command queue. Most handlers pass a MESSAGE_ID to the
     * current state, while EMV status, preparation, authorization request, confirmation,
     * capabilities and application selection start flow logic directly.
     */
    private class RbaResponseHandler extends DefaultResponseHandler {

        @Override
        public void handleOffline(OfflineResponse response) {
            handleRbaMessage(MESSAGE_ID.M00_OFFLINE);
        }

        @Override
        public void handleCardStatus(CardStatusResponse response) {
            // A removal is reported to the listener first; then the current state and the extra
            // charge processor see the status.
            IngenicoCardStatus status = response.getCardStatus();
            if (status != null) {
                commerceLogger.debug("RbaResponseHandler::handleCardStatus - status = {}", status);
                if (status == IngenicoCardStatus.REMOVED) {
                    sendStatusUpdate(IngenicoRbaWrapperStatus.CARD_REMOVED);
                }
            } else {
                commerceLogger.debug("RbaResponseHandler::handleCardStatus - NULL status");
            }
            currentState.handleStatus(response);
            if (extraChargeLookupProcessor != null) {
                extraChargeLookupProcessor.onCardReaderStatus(response);
            }

        }


        @Override
        public void handleHardReset(HardResetResponse response) {
            // A device hard reset fails the transaction whatever the current state is.
            endWithFailure(IngenicoRbaWrapperError.DeviceError.DeviceHardReset, false);
        }

        public void handleAmount(AmountResponse response) {
            handleRbaMessage(MESSAGE_ID.M13_AMOUNT);
        }

        public void handleSignature(SignatureResponse response) {
            handleRbaMessage(MESSAGE_ID.M20_SIGNATURE);
        }

        public void handleNumericInput(NumericInputResponse response) {
            handleRbaMessage(MESSAGE_ID.M21_NUMERIC_INPUT);
        }

        public void handleFormEntry(FormEntryResponse response) {
            handleRbaMessage(MESSAGE_ID.M24_FORM_ENTRY);
        }

        public void handleCardRead(CardReadResponse response) {
            // The card source is stored before the current state sees the read. On IP connections,
            // a swipe or manual entry shows a wait message.
            cardSource = response.getCardSource();
            if (rbaWrapper != null && rbaWrapper.getCurrentConnectivitySettings().isIPBased() && (cardSource == IngenicoCardSource.SWIPE || cardSource == IngenicoCardSource.SWIPE2 || cardSource == IngenicoCardSource.MANUAL_ENTRY)) {
                IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
                request.setPredefinedMessageType(IngenicoPredefinedMessageType.WAIT_PLEASE);
                IngenicoOperation.showPredefinedMessage(rbaWrapper, request, null);
            }
            currentState.handleCardRead(response);
        }

        public void handlePinEntry(PinEntryResponse response) {
            handleRbaMessage(MESSAGE_ID.M31_PIN_ENTRY);
        }

        public void handleEmvInitiation(EmvInitiationResponse response) {
            handleRbaMessage(MESSAGE_ID.M33_00_EMV_TRANSACTION_INITIATION);
        }

        public void handleEmvStatus(EmvStatusResponse response) {
            onEmvStatusResponse(response);
        }

        public void handleEmvPreparation(EmvPreparationResponse response) {
            // Each preparation message starts a new preparation state, replacing whatever state is
            // current.
            beginEmvTransactionPreparation();
        }

        public void handleEmvAuthorizationRequest(EmvAuthorizationRequestResponse request) {
            // The extra charge processor may claim the request; otherwise the authorization
            // request state begins.
            if (extraChargeLookupProcessor == null || !extraChargeLookupProcessor.onEmvRequest(request)) {
                beginEmvAuthRequest();
            }
        }

        public void handleEmvAuthorization(EmvAuthorizationResponse response) {
            handleRbaMessage(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE);
        }

        public void handleEmvAuthorizationConfirmation(EmvAuthorizationConfirmationResponse response) {
            commerceLogger.debug("DefaultTransactionFlow.RbaResponseHandler.handleEmvAuthorizationConfirmation");
            // For a money transfer still waiting for the response, the confirmation is built
            // locally and the authorizing message shown; beginEmvAuthResponse later finds it and
            // goes to confirmation. Otherwise the processor may claim the message, and a state
            // that does not require confirmation ignores it.
            if (isMoneyTransferOct() && currentState instanceof EmvTransactionWaitingForResponseState) {
                IngenicoRequestBuilder authorizationRequestFactory = new IngenicoRequestBuilder();
                emvAuthorizationConfirmation = authorizationRequestFactory.buildEmvAuthorizationConfirmation(rbaWrapper);
                sendPredefinedMessage(IngenicoPredefinedMessageType.AUTHORIZING);
            } else if (extraChargeLookupProcessor != null && extraChargeLookupProcessor.onEmvResponse(response)) {
            } else if (currentState.isConfirmationRequired()) {
                // A JCB refund switches the working modes to non-EMV without MSD proximity before
                // the card is read again.
                if (isJcbRefund()) {
                    cardReaderModes.inNonEMVMode();
                    cardReaderModes.removeMode(IngenicoCardReaderMode.MSD_PROXIMITY);
                }

                // A pending restart or a JCB refund is served here. Contact cards go through
                // initial removal, the amount and a new card read; proximity cards reset EMV
                // without a transaction; other sources still go to confirmation.
                if (restartCardRead || isJcbRefund()) {
                    restartCardRead = false;
                    switch (cardData.getCardSource()) {
                        case CHIP_CONTACT:
                        case QUICK_CHIP_CONTACT:
                            beginEmvRemoveCard(true);
                            break;
                        case CHIP_PROXIMITY:
                            resetEmvWithoutTransaction();
                            break;
                        default:
                            beginEmvAuthConfirmation();
                    }
                } else {
                    beginAuthorizationFlow();
                }
            } else {
                commerceLogger.debug("ignored 33.05 while in {}", currentState.getStateType());
            }
        }

        /**
         * A quick chip card without TLV confirms before the authorization request; other cards
         * confirm after the response.
         */
        private void beginAuthorizationFlow() {
            if (isQuickChipWithoutTlv()) {
                beginEmvAuthConfirmationForQuickChip();
            } else {
                beginEmvAuthConfirmation();
            }
        }

        public void handleEmvTerminalCapabilities(EmvTerminalCapabilitiesResponse response) {
            beginEmvTerminalCapabilities();
        }

        @Override
        public void handleEmvExtApplicationSelectionRequest(EmvExtApplicationSelectionRequestResponse response) {
            beginEmvExtApplicationSelectionRequest();
        }

        @Override
        public void handleManualCardEntry(ManualCardEntryResponse response) {
            // Manual card entry replies go straight to the current state, which during a card read
            // is the state that asked for them.
            currentState.handleManualCardEntry(response);
        }

    }
}
