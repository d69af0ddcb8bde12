/*
 * Runs the card-read step of a terminal transaction. It picks the input modes to request from
 * those both allowed by the caller and enabled on the reader, and starts reads through an
 * IngenicoOperation that reports each result back to this object as its listener. Good results are
 * checked and passed to the flow listener as card data. Failed results update the status and go
 * through evaluateAndRetryCardRead, which counts attempts, switches to fallback after repeated
 * insert failures, soft-resets after proximity failures, or gives up. The five-argument start must
 * run before start() or any handler, since it sets the listener, operation, wrapper and flow they
 * all use; attempt counters are saved to and restored from an attribute map so a read can resume
 * after a language change.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.CardReaderModes;
import com.fenterio.terminal.ingenico.CardReadResponse;
import com.fenterio.terminal.ingenico.CardStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoCardData;
import com.fenterio.terminal.ingenico.IngenicoCardReadExitStatus;
import com.fenterio.terminal.ingenico.IngenicoCardReaderMode;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.IngenicoCardStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaVariables;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoSoftResetType;
import com.fenterio.terminal.ingenico.ManualCardEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError.CardReadError;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError.GeneralError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoCardReadOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoTerminalSoftResetOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowCardReadListener;
import com.fenterio.terminal.ingenico.util.CardDataUtil;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardReadTransactionState extends TransactionState implements IngenicoCardReadOperationListener {

    /**
     * Total counted read results allowed; handleCardRead increments before
     * evaluateAndRetryCardRead tests with <, so the tenth failed result ends the read with
     * MaxReadAttemptsExceeded.
     */
    private static final int MAX_READ_ATTEMPTS = 10;
    /**
     * Failed inserts that trigger fallback; the check is >=, so the third failure from a
     * chip-contact or unknown source switches modes.
     */
    private static final int MAX_INSERT_ATTEMPTS = 3;

    /**
     * Keys shared by getStateAttributes and applyAttributes; a saved map can only be restored if
     * both use the same strings.
     */
    private static final String CARD_READ_ATTEMPTS_KEY = "cardReadAttempts";
    private static final String CARD_READ_INSERT_ATTEMPTS_KEY = "cardReadInsertAttempts";
    private static final String CARD_READ_SWIPE_ATTEMPTS_KEY = "cardReadSwipeAttempts";
    private static final String CARD_READ_RESUMED_KEY = "cardReadResumed";
    private static final String CARD_READ_EXIT_STATUS_FALLBACK_SWIPE_KEY = "cardReadExitStatusForFallbackSwipe";

    private IngenicoRbaWrapper rbaWrapper;
    private DefaultTransactionFlow transactionFlow;

    /**
     * Copied into swipeEnabled when evaluateAndRetryCardRead enters fallback, deciding whether
     * fallback can request anything at all.
     */
    private boolean swipeAllowedInFallback;
    /**
     * When true, start() requests swipe only and a card removal restarts the read; set from the
     * allowed modes, by evaluateAndRetryCardRead, or re-derived in applyAttributes.
     */
    private boolean fallback = false;
    private boolean forbidLanguageSelection = false;

    /**
     * Counts every result handled by handleCardRead except button presses, which undo their
     * increment.
     */
    private int cardReadAttempts = 0;
    /**
     * Counts swipes of cards carrying an EMV service code; once above zero, start() stops
     * requesting swipe outside fallback.
     */
    private int swipeAttempts = 0;
    /**
     * Counts failed reads whose source was chip contact or unknown, compared against
     * MAX_INSERT_ATTEMPTS.
     */
    private int insertAttempts = 0;

    /**
     * Exit status that caused the switch to fallback, kept only so it can be saved with the other
     * attributes.
     */
    private IngenicoCardReadExitStatus fallbackExitStatus = IngenicoCardReadExitStatus.UNKNOWN;

    private TransactionFlowCardReadListener cardReadListener = null;
    /**
     * Stays false until start() issues its first request, so handleStatus ignores card removals
     * that arrive earlier.
     */
    private final AtomicBoolean cardReadActive = new AtomicBoolean(false);
    private IngenicoOperation cardReadOperation = null;

    /**
     * Effective modes, each true only if the caller allows it and the reader reports it enabled.
     */
    private boolean swipeEnabled = false;
    private boolean msdProximityEnabled = false;
    private boolean chipContactEnabled = false;
    private boolean chipProximityEnabled = false;
    private boolean manualEntryEnabled = false;

    /**
     * Modes of the most recent request, reused unchanged when a failure repeats the read.
     */
    private boolean requestSwipe = false;
    private boolean requestMsdProximity = false;
    private boolean requestChipContact = false;
    private boolean requestChipProximity = false;
    private boolean requestManualEntry = false;

    /**
     * UNSET until the first result; after that requestCardReadModes asks the flow listener to
     * retry instead of starting a read itself, unless manual entry is requested.
     */
    private IngenicoCardSource lastCardSource = IngenicoCardSource.UNSET;

    /**
     * Set from saved attributes so the next onCardReadStarted shows the first entry prompt rather
     * than the bad-card prompt.
     */
    private boolean resumed = false;

    /**
     * Wires the listener, operation, wrapper and flow, then computes the enabled modes; it must
     * precede start() because every later method dereferences these fields.
     */
    public void start(IngenicoRbaWrapper theWrapper, DefaultTransactionFlow theFlow, TransactionFlowCardReadListener transactionFlowCardReadListener,
                      CardReaderModes allowedCardReaderModes, boolean isSwipeAllowedInFallback) {
        cardReadListener = transactionFlowCardReadListener;
        cardReadOperation = new IngenicoOperation(theWrapper);
        cardReadOperation.setCardReadListener(this);
        rbaWrapper = theWrapper;
        transactionFlow = theFlow;
        configureCardReaderModes(allowedCardReaderModes, isSwipeAllowedInFallback);
    }

    private void configureCardReaderModes(CardReaderModes allowedCardReaderModes, boolean swipeAllowedInFallback) {
        // A mode ends up enabled only when it is both in allowedCardReaderModes and in the
        // reader's enabled set; the fallback flag comes from the allowed modes alone.
        EnumSet<IngenicoCardReaderMode> enabledCardReaderModes = getConfigurationHelper().getEnabledCardReaderInputModes(rbaWrapper);
        swipeEnabled = isModeAllowed(allowedCardReaderModes, enabledCardReaderModes, IngenicoCardReaderMode.SWIPE);
        msdProximityEnabled = isModeAllowed(allowedCardReaderModes, enabledCardReaderModes, IngenicoCardReaderMode.MSD_PROXIMITY);
        chipContactEnabled = isModeAllowed(allowedCardReaderModes, enabledCardReaderModes, IngenicoCardReaderMode.CHIP_CONTACT);
        chipProximityEnabled = isModeAllowed(allowedCardReaderModes, enabledCardReaderModes, IngenicoCardReaderMode.CHIP_PROXIMITY);
        manualEntryEnabled = isModeAllowed(allowedCardReaderModes, enabledCardReaderModes, IngenicoCardReaderMode.MANUAL_ENTRY);
        this.swipeAllowedInFallback = swipeAllowedInFallback;
        fallback = allowedCardReaderModes.isFallback();
    }

    private boolean isModeAllowed(CardReaderModes allowedModes, EnumSet<IngenicoCardReaderMode> enabledCardReaderModes, IngenicoCardReaderMode mode) {
        return allowedModes.isIncluded(mode) && enabledCardReaderModes.contains((mode));
    }

    @Override
    public TransactionStateType getStateType() {
        return TransactionStateType.CARD_READ;
    }

    @Override
    public void start() {
        // Swipe is requested only before any chip card has been swiped, or in fallback; in
        // fallback every other mode is off. Example: fallback false and swipeAttempts 1 requests
        // only the chip, proximity and manual modes that are enabled.
        requestCardReadModes((swipeAttempts == 0 || fallback) && isSwipeEnabled(),
                !fallback && isMsdProximityEnabled(),
                !fallback && isChipContactEnabled(),
                !fallback && isChipProximityEnabled(),
                !fallback && isManualEntryEnabled());
        // Marked active after the request is issued, so card removal starts counting only once a
        // read is under way.
        cardReadActive.getAndSet(true);
    }

    @Override
    public void handleRbaMessage(MESSAGE_ID messageId) {
        // Outside EMV mode (set when the flow itself resets the reader), an offline message ends
        // the card read as a general failure.
        if (messageId == MESSAGE_ID.M00_OFFLINE) {
            if (transactionFlow.isEmvModeEnabled()) {
                super.handleRbaMessage(messageId);
            } else {
                onCardReadFailure(GeneralError.GeneralError);
            }
        } else {
            super.handleRbaMessage(messageId);
        }
    }

    @Override
    public void handleCardRead(CardReadResponse cardRead) {
        // Counted before the switch so evaluateAndRetryCardRead sees this result in its limit
        // check.
        cardReadAttempts++;

        IngenicoCardReadExitStatus cardReadExitStatus = cardRead.getExitStatus();
        lastCardSource = cardRead.getCardSource();

        switch (cardReadExitStatus) {
            case SUCCESS:
                IngenicoCardData cardData = cardRead.getCardData(rbaWrapper);
                if (cardData != null) {
                    // A result that claims track data but has a null or empty encrypted track is
                    // handled as a bad read rather than forwarded.
                    if(cardData.isTrackDataSet()) {
                        String encryptedTrack = cardData.getTrackAllEncrypted();
                        if (encryptedTrack != null && !encryptedTrack.isEmpty()) {
                            handleCardData(cardData);
                        } else {
                            onCardReadFailure(CardReadError.BadRead);
                        }
                    } else {
                        handleCardData(cardData);
                    }
                } else {
                    onCardReadFailure(CardReadError.BadRead);
                }
                break;

            // Retryable failures: the status shown depends on the source, and only chip-contact
            // and unknown sources add to insertAttempts. Example: three bad inserts raise
            // insertAttempts to 3 and the retry switches to fallback.
            case UNKNOWN:
            case BAD_READ:
            case NO_AID_MATCH:
            case INTERFACE_SWITCH_REQUESTED:
                switch (lastCardSource) {
                    case SWIPE:
                        // intentional fall through
                    case SWIPE2:
                        cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_SWIPE_ERROR);
                        break;
                    case CHIP_CONTACT:
                        // intentional fall through
                    case QUICK_CHIP_CONTACT:
                        insertAttempts++;
                        cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_INSERT_ERROR);
                        break;
                    case UNKNOWN:
                        insertAttempts++;
                        cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_READ_ERROR);
                        break;
                    default:
                        cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_READ_ERROR);
                        break;
                }
                evaluateAndRetryCardRead(cardReadExitStatus);
                break;

            // These only report a status; the read is neither retried nor failed here.
            case BAD_KEY_CARD:
            case AT_LEAST_ONE_READER_DISABLED:
            case AMOUNT_NOT_SET:
                cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_READ_ERROR);
                break;
            case CANCELLED_ON_DEVICE:
                onCardReadFailure(CardReadError.CancelledOnDevice);
                break;
            // Floor-limit and decline results report their status and then go through the normal
            // retry limits.
            case CARD_FLOOR_LIMIT_EXCEEDED:
                cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_FLOOR_LIMIT_EXCEEDED);
                evaluateAndRetryCardRead(cardReadExitStatus);
                break;
            case CARD_PROXIMITY_FLOOR_LIMIT_EXCEEDED:
                cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_PROXIMITY_FLOOR_LIMIT_EXCEEDED);
                evaluateAndRetryCardRead(cardReadExitStatus);
                break;
            case INVALID_PROMPT:
                onCardReadFailure(CardReadError.InvalidPrompt);
                break;
            case ENCRYPTION_FAILED:
                onCardReadFailure(CardReadError.EncryptionFailure);
                break;
            case CARD_DECLINED:
                cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_READ_DECLINED);
                evaluateAndRetryCardRead(cardReadExitStatus);
                break;
            case BUTTON_PRESSED:
                // A button press is not a read attempt, so its increment is undone; only the left
                // button requests a language change.
                cardReadAttempts--;
                if(cardRead.isLeftButtonPressed()) {
                    cardReadListener.onChangeLanguageRequested();
                }
                break;
            default:
                break;
        }
    }

    private void requestCardReadModes(boolean enableSwipe, boolean enableMsdProximity, boolean enableChipContact, boolean enableChipProximity, boolean enableManualEntry) {
        // The flow's card source is cleared before each request, and the chosen modes are recorded
        // for later retries.
        transactionFlow.clearCardSource();
        requestSwipe = enableSwipe;
        requestMsdProximity = enableMsdProximity;
        requestChipContact = enableChipContact;
        requestChipProximity = enableChipProximity;
        requestManualEntry = enableManualEntry;


        // Nothing left to request, so the read fails at once with NoAvailableModes.
        if (!enableSwipe && !enableMsdProximity && !enableChipContact && !enableChipProximity && !enableManualEntry) {
            // no input mode left to request
            notifyCardReadFailure(CardReadError.NoAvailableModes);
        } else if (!enableManualEntry && lastCardSource != IngenicoCardSource.UNSET) {
            // The listener learns whether the last source was chip contact (or unknown) so it can
            // choose how to restart.
            cardReadListener.onCardReadRetryRequested(isChipContactSource());
        } else {
            // Fresh reads carry the language-selection setting along with the chosen modes.
            IngenicoCardReadRequest request = new IngenicoCardReadRequest();
            request.enableSwipe(enableSwipe);
            request.enableMsdProximity(enableMsdProximity);
            request.enableChipContact(enableChipContact);
            request.enableChipProximity(enableChipProximity);
            request.enableManualEntry(enableManualEntry);
            request.setForbidLanguageSelection(forbidLanguageSelection);
            cardReadOperation.startCardRead(request);
        }
    }

    /*
     * Restarts the card read when the card is removed during fallback or while no chip mode is enabled.
     */
    @Override
    public void handleStatus(CardStatusResponse cardStatus) {
        if (cardReadActive.get()) {
            IngenicoCardStatus status = cardStatus.getCardStatus();
            if (status == IngenicoCardStatus.REMOVED && (fallback||(!isChipContactEnabled() && !isChipProximityEnabled()))) {
                // Goes through the retry limits with an UNKNOWN exit status, but a removal does
                // not itself increment cardReadAttempts.
                evaluateAndRetryCardRead(IngenicoCardReadExitStatus.UNKNOWN);
            }
        }
    }

    /**
     * Reports a status matching the card source and forwards the data; swiped chip cards are the
     * one case that may be rejected and retried instead.
     */
    private void handleCardData(IngenicoCardData cardData) {
        if (cardData != null) {
            IngenicoCardSource cardSource = cardData.getCardSource();
            boolean isChipCard;
            switch (cardSource) {
                case CHIP_CONTACT:
                    // intentional fall through
                case QUICK_CHIP_CONTACT:
                    cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.SMARTCARD_INSERTED);
                    notifyCardData(cardData);
                    break;
                case SWIPE:
                    // intentional fall through
                case SWIPE2:
                    isChipCard = false;
                    // A swipe whose service code marks it as an EMV card is treated as a chip card
                    // and counted in swipeAttempts.
                    if (CardDataUtil.hasEmvServiceCode(cardData.getServiceCode())) {
                        isChipCard = true;
                        swipeAttempts++;
                    }
                    if (!isChipCard) {
                        cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_SWIPED);
                        notifyCardData(cardData);
                    } else {
                        // In fallback the chip-card swipe is accepted and flagged as fallback;
                        // outside fallback it is rejected while a chip mode exists, otherwise
                        // accepted as a plain swipe.
                        if (fallback) {
                            cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_SWIPED);
                            cardData.setFallback();
                            notifyCardData(cardData);
                        } else if (isChipContactEnabled() || isChipProximityEnabled()) {
                            cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_SWIPE_SMARTCARD_REJECTED);
                            evaluateAndRetryCardRead(IngenicoCardReadExitStatus.SUCCESS);
                        } else {
                            cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_SWIPED);
                            notifyCardData(cardData);
                        }
                    }
                    break;
                case CHIP_PROXIMITY:
                    cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.SMARTCARD_TAPPED);
                    notifyCardData(cardData);
                    break;
                case MSD_PROXIMITY:
                    cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_TAPPED);
                    notifyCardData(cardData);
                    break;
                case MOBILE:
                    cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.MOBILE_TAPPED);
                    notifyCardData(cardData);
                    break;
                case MANUAL_ENTRY:
                    cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_MANUALLY_ENTERED);
                    notifyCardData(cardData);
                    break;
                default:
                    notifyCardData(cardData);
                    break;
            }
        } else {
            cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_READ_ERROR);
            evaluateAndRetryCardRead(IngenicoCardReadExitStatus.UNKNOWN);
        }
    }

    private boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    private boolean isMsdProximityEnabled() {
        return msdProximityEnabled;
    }

    private boolean isChipContactEnabled() {
        return chipContactEnabled;
    }

    private boolean isChipProximityEnabled() {
        return chipProximityEnabled;
    }

    private boolean isManualEntryEnabled() {
        return manualEntryEnabled;
    }

    @Override
    public void onCardReadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        // Clearing resumed after the failure stops a later start from showing the first-entry
        // prompt.
        notifyCardReadFailure(ingenicoRbaWrapperError);
        resumed = false;
    }

    @Override
    public void onCardReadStarted() {
        // The first attempt, or the first after a resume, shows the entry prompt (plus the
        // fallback prompt in fallback); later starts show the bad-card prompt. Clearing resumed
        // limits its effect to one start.
        if (cardReadAttempts == 0 || resumed) {
            cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_ENTRY_PROMPTED);
            if (fallback) {
                cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_FALLBACK_PROMPT);
            }
        } else {
            cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.BAD_CARD_ENTRY_PROMPTED);

        }
        resumed = false;
    }

    /**
     * Checks in order: total attempts, then insert failures, then a rejected chip swipe, then a
     * proximity source, else the same modes are requested again. Example: cardReadAttempts 4,
     * insertAttempts 3, fallback false enters fallback and, if swipe is allowed there, requests
     * swipe only.
     */
    private void evaluateAndRetryCardRead(IngenicoCardReadExitStatus cardReadExitStatus) {
        if (cardReadAttempts < MAX_READ_ATTEMPTS) {
            if (insertAttempts >= MAX_INSERT_ATTEMPTS) {
                // Entering fallback happens once; later retries skip straight to requesting the
                // fallback modes.
                if (!fallback) {
                    fallbackExitStatus = cardReadExitStatus;
                    fallback = true;
                    transactionFlow.applyFallbackReaderModes();
                    swipeEnabled = swipeAllowedInFallback;
                    cardReadListener.onStatusUpdate(IngenicoRbaWrapperStatus.CARD_FALLBACK_PROMPT);
                }
                // Only the swipe flag is passed on; MSD proximity being enabled keeps this branch
                // from failing, but the request carries no proximity mode.
                if (isSwipeEnabled() || isMsdProximityEnabled()) {
                    requestCardReadModes(isSwipeEnabled(), false, false, false, false);
                } else {
                    notifyCardReadFailure(CardReadError.MaxReadAttemptsExceeded);
                }
            } else if(swipeAttempts > 0 && (isChipContactEnabled() || isChipProximityEnabled())) {
                 if(transactionFlow.shouldRestartCardRead()) {
                     transactionFlow.startCardRead(null);
                 } else {
                     commerceLogger.info("CardReadTransactionState::evaluateAndRetryCardRead - received 33.02 response, do nothing");
                 }
            } else if(isChipProximitySource()) {
                if(cardReadExitStatus == IngenicoCardReadExitStatus.INTERFACE_SWITCH_REQUESTED) {
                    // An interface switch drops both proximity modes from this request and from
                    // the flow, so the retry asks for contact or swipe only.
                    requestMsdProximity = false;
                    requestChipProximity = false;
                    // If interface switch requested then remove chip proximity & MSD mode
                    transactionFlow.removeCardReaderMode(IngenicoCardReaderMode.CHIP_PROXIMITY);
                    transactionFlow.removeCardReaderMode(IngenicoCardReaderMode.MSD_PROXIMITY);
                }
                IngenicoOperation.softReset(rbaWrapper, IngenicoSoftResetType.ACTION_STOP, new IngenicoTerminalSoftResetOperationListener() {

                    @Override
                    public void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                        notifyCardReadFailure(GeneralError.GeneralError);
                    }

                    @Override
                    public void onTerminalSoftResetStarted() {
                        requestCardReadModes(requestSwipe, requestMsdProximity,
                                requestChipContact, requestChipProximity, requestManualEntry);

                    }
                });
            } else { // Otherwise request the card read again without a soft reset.
                requestCardReadModes(requestSwipe, requestMsdProximity, requestChipContact,
                        requestChipProximity, requestManualEntry);
            }
        } else {
            notifyCardReadFailure(CardReadError.MaxReadAttemptsExceeded);
        }
    }

    private boolean isChipContactSource() {
        // An unknown source counts as chip contact, matching how handleCardRead adds
        // unknown-source failures to insertAttempts.
        return IngenicoCardSource.isChipContact(lastCardSource) || lastCardSource == IngenicoCardSource.UNKNOWN;
    }

    private boolean isChipProximitySource() {
        // MSD proximity counts here too, so both kinds of tap take the soft-reset retry path.
        return IngenicoCardSource.isChipProximity(lastCardSource) || lastCardSource == IngenicoCardSource.MSD_PROXIMITY;
    }

    private void notifyCardReadFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        cardReadListener.onCardReadFailure(ingenicoRbaWrapperError);
    }

    private void notifyCardData(IngenicoCardData ingenicoCardData) {
        cardReadListener.onCardReadDataAvailable(ingenicoCardData);
    }

    /**
     * The value is stored and sent with every new read request built in requestCardReadModes.
     */
    void setForbidLanguageSelection(boolean gratuityEnabled) {
        forbidLanguageSelection = gratuityEnabled;
    }

    @Override
    public Map<String, Object> getStateAttributes(boolean willResumeFromLanguageState) {
        // Adds this state's counters to the parent's map, creating one if the parent returns null;
        // the resume flag saved is the argument, not the current resumed field.
        Map<String, Object> ret = super.getStateAttributes(willResumeFromLanguageState);

        // Transaction state might not have any attributes
        if (ret == null) {
            ret = new HashMap<>();
        }

        ret.put(CARD_READ_ATTEMPTS_KEY, cardReadAttempts);
        ret.put(CARD_READ_INSERT_ATTEMPTS_KEY, insertAttempts);
        ret.put(CARD_READ_SWIPE_ATTEMPTS_KEY, swipeAttempts);
        ret.put(CARD_READ_RESUMED_KEY, willResumeFromLanguageState);
        ret.put(CARD_READ_EXIT_STATUS_FALLBACK_SWIPE_KEY, fallbackExitStatus);

        return ret;
    }

    @Override
    public void applyAttributes(Map<String, Object> attributes) {
        // Only values of the expected type are taken; a missing or mistyped key leaves the current
        // field unchanged.
        super.applyAttributes(attributes);

        if (attributes != null) {
            Object obj = attributes.get(CARD_READ_ATTEMPTS_KEY);
            if (obj instanceof Integer) {
                cardReadAttempts = (Integer) obj;
            }

            obj = attributes.get(CARD_READ_INSERT_ATTEMPTS_KEY);
            if (obj instanceof Integer) {
                insertAttempts = (Integer) obj;
            }

            obj = attributes.get(CARD_READ_SWIPE_ATTEMPTS_KEY);
            if (obj instanceof Integer) {
                swipeAttempts = (Integer) obj;
            }

            obj = attributes.get(CARD_READ_RESUMED_KEY);
            if (obj instanceof Boolean) {
                resumed = (Boolean) obj;
            }

            obj = attributes.get(CARD_READ_EXIT_STATUS_FALLBACK_SWIPE_KEY);
            if (obj instanceof IngenicoCardReadExitStatus) {
                fallbackExitStatus = (IngenicoCardReadExitStatus) obj;
            }

            // Fallback is re-derived from the restored counters. Example: cardReadAttempts 4 and
            // insertAttempts 3 restore fallback as true; cardReadAttempts 10 leaves it as it was.
            if (cardReadAttempts < MAX_READ_ATTEMPTS && insertAttempts >= MAX_INSERT_ATTEMPTS) {
                fallback = true;
            }
        } else {
            // Without saved attributes the state is not treated as resumed.
            resumed = false;
        }
    }

    @Override
    public void handleManualCardEntry(ManualCardEntryResponse manualCardEntry) {
        // IngenicoRbaVariables.clearUserRuntimeVariable runs on the reader before the manual entry
        // data is handed to the listener.
        IngenicoRbaVariables.clearUserRuntimeVariable(rbaWrapper);

        cardReadListener.onCardReadManualEntryModeRequested(manualCardEntry.getManualCardEntryData());
    }
}
