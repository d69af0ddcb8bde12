/*
 * Drives one card transaction on the connected reader as a state machine. Each public call or
 * reader reply first checks the current state, then sends at most one command to the reader, moves
 * the state and reports to the listener. Reader replies come back through response handlers into
 * handleResponse, which picks the next step from the reply's response type. The flow then waits
 * for the caller to answer through sendEmvApplicationSelectionResponse, sendEmvAuthResponse or
 * sendAuthResponse. Ending, restarting or rejecting a card first sends the reader a stop command
 * and runs the next step only when the stop replies. The listener must be set before any
 * transaction call, because most paths call it without a null check.
 */
package com.fenterio.terminal.roam.transaction;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLEmvEntryType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.terminal.roam.RoamRuaWrapper;
import com.fenterio.terminal.roam.RuaCardReadSource;
import com.fenterio.terminal.roam.RuaCardReaderMode;
import com.fenterio.terminal.roam.RuaPaymentType;
import com.fenterio.terminal.roam.RuaSignatureRequestReason;
import com.fenterio.terminal.roam.RuaTransactionFlowSignatureRuleType;
import com.fenterio.terminal.roam.RuaWrapperException;
import com.fenterio.terminal.roam.dto.RuaAuthorizationResponse;
import com.fenterio.terminal.roam.dto.RuaCardData;
import com.fenterio.terminal.roam.dto.RuaEmvApplicationSelectionResponse;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationConfirmation;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationResponse;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowProperties;
import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.fenterio.terminal.roam.transaction.listener.RuaDefaultTransactionFlowListener;
import com.fenterio.terminal.roam.util.RuaTlvData;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One card transaction on the connected reader, which runs the EMV kernel itself: start, then
 * (as the reader asks) application selection, amount and risk data, the card's online request
 * to the host, the host's answer back to the card, and the card's final answer. A swiped card
 * goes to the host as card data instead. Each step is reported to the flow listener.
 */
public class DefaultTransactionFlow {

    private static final Logger logger = LoggerFactory.getLogger(DefaultTransactionFlow.class);

    /** Terminal risk management values sent with the amount: no floor limit, no random selection. */
    static final String FLOOR_LIMIT = "00000000";
    static final String THRESHOLD_VALUE = "00000000";
    static final String TARGET_PERCENTAGE = "00";
    static final String MAXIMUM_TARGET_PERCENTAGE = "00";
    /** Terminal action codes: go online for any risk the card flags, decline on none offline. */
    static final String TAC_DEFAULT = "FFFFFFFFFF";
    static final String TAC_DENIAL = "0000000000";
    static final String TAC_ONLINE = "FFFFFFFFFF";
    /**
     * This result of online processing goes with the completion command and is chosen only from
     * the host's approved flag.
     */
    static final String RESULT_ONLINE_APPROVED = "01";
    static final String RESULT_ONLINE_DECLINED = "02";

    /**
     * IDLE and DONE accept a new start, while ENDING, DONE and IDLE make handleResponse drop
     * reader replies. Each caller answer is accepted in exactly one waiting state:
     * SELECTING_APPLICATION, AWAITING_AUTH_RESPONSE or AWAITING_EMV_AUTH_RESPONSE.
     */
    enum State {
        IDLE,
        STARTED,
        SELECTING_APPLICATION,
        AWAITING_EMV_AUTH_RESPONSE,
        AWAITING_AUTH_RESPONSE,
        COMPLETING,
        ENDING,
        DONE
    }

    private final RoamRuaWrapper wrapper;
    /**
     * These fields are volatile so that a write made by a caller is seen by reader callbacks that
     * may run on another thread, and the other way round.
     */
    private volatile RuaDefaultTransactionFlowListener listener;
    private volatile RuaTransactionFlowProperties properties;
    private volatile State state = State.IDLE;
    /**
     * Set once the card's interface is known (from a swipe, an amount request, an online request
     * or a final answer) and cleared at each start.
     */
    private volatile RuaCardReadSource cardSource;
    /**
     * Set when the reader reports a chip error or waits for a fallback swipe, and passed into the
     * swiped card data when the swipe arrives; it is only cleared at the next start.
     */
    private volatile boolean fallback;
    /**
     * True after a quick chip online request; sendEmvAuthResponse then stops the reader's
     * transaction instead of sending the host's answer to the card.
     */
    private volatile boolean quickChip;
    /**
     * Kept so that the contactless and quick chip paths can build their confirmation from the
     * online request, since the card gives no final answer on those paths.
     */
    private volatile RuaTlvData requestTlv;

    public DefaultTransactionFlow(RoamRuaWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setTransactionFlowListener(RuaDefaultTransactionFlowListener listener) {
        this.listener = listener;
    }

    State getState() {
        return state;
    }

    /**
     * A start while a flow is still running is reported as ignored and changes nothing. From IDLE
     * or DONE, every per-transaction field and the wrapper's selected AID are reset before
     * validation, so even a failed validation leaves nothing from the previous transaction.
     */
    public void startTransaction(RuaTransactionFlowProperties transactionFlowProperties) {
        if (state != State.IDLE && state != State.DONE) {
            listener.onIgnoredEmvTransactionStart();
            return;
        }
        properties = transactionFlowProperties;
        fallback = false;
        quickChip = false;
        cardSource = null;
        requestTlv = null;
        wrapper.setSelectedApplicationIdentifier(null);
        // A validation failure ends the flow at DONE without sending anything to the reader.
        RuaWrapperError invalid = validate(transactionFlowProperties);
        if (invalid != null) {
            state = State.DONE;
            listener.onEmvTransactionFailed(invalid);
            return;
        }
        Map<Parameter, Object> start = new EnumMap<Parameter, Object>(Parameter.class);
        start.put(Parameter.Command, Command.EMVStartTransaction);
        ECLMoney amount = transactionFlowProperties.getTransactionBaseAmount();
        String currency = numericCurrencyCode(amount.getCurrencyCode());
        start.put(Parameter.TransactionCurrencyCode, currency);
        start.put(Parameter.TerminalCountryCode, currency);
        // The exponent is two digits taken from the currency's fraction digits, with negatives
        // clamped to zero: 2 gives "02", and -1 gives "00".
        start.put(Parameter.TransactionCurrencyExponent, String.format(Locale.US, "%02d", Math.max(0, amount.getCurrencyCode().getFractionDigits())));
        start.put(Parameter.TransactionType, transactionFlowProperties.getTransactionType().getEmvTransactionType());
        // A single Date feeds both fields, so the date and time cannot straddle midnight; both are
        // formatted in the default time zone.
        Date now = new Date();
        start.put(Parameter.TransactionDate, new SimpleDateFormat("yyMMdd", Locale.US).format(now));
        start.put(Parameter.TransactionTime, new SimpleDateFormat("HHmmss", Locale.US).format(now));
        start.put(Parameter.AmountAuthorizedNumeric, amountNumeric(amount));
        // The other (cashback) amount is always zero here, because amountNumeric(null) gives
        // twelve zeros.
        start.put(Parameter.AmountOtherNumeric, amountNumeric(null));
        // The state moves before the send, so a reply that reaches handleResponse finds STARTED;
        // with no connected device, send sets DONE and reports the failure instead.
        state = State.STARTED;
        send(start);
    }

    /**
     * Null when the properties describe a transaction the reader can run, else why not.
     */
    static RuaWrapperError validate(RuaTransactionFlowProperties properties) {
        // The checks run in order and the first failure wins: no reader modes, then a missing or
        // non-positive amount, then an amount over twelve digits, then a currency without a
        // numeric code.
        if (properties.getSupportedCardReaderModes() == null || properties.getSupportedCardReaderModes().isEmpty()) {
            return RuaWrapperError.CardReadError.NoAvailableModes;
        }
        ECLMoney amount = properties.getTransactionBaseAmount();
        if (amount == null || amount.getAmount() <= 0) {
            return RuaWrapperError.TransactionError.AmountTooSmall;
        }
        // 999999999999 is the largest value that fits the twelve digits written by amountNumeric;
        // 1000000000000 would print thirteen digits.
        if (amount.getAmount() > 999999999999L) {
            return RuaWrapperError.TransactionError.AmountTooLarge;
        }
        if (numericCurrencyCode(amount.getCurrencyCode()) == null) {
            return RuaWrapperError.GeneralError.GeneralError;
        }
        return null;
    }

    /** ISO 4217 numeric code, four digits; null for a currency without one. */
    static String numericCurrencyCode(ECLCurrencyCode currencyCode) {
        if (currencyCode == null) {
            return null;
        }
        // Only these five currencies have a code here; any other currency makes validate fail with
        // GeneralError.
        switch (currencyCode) {
            case CAD:
                return "0124";
            case EUR:
                return "0978";
            case GBP:
                return "0826";
            case PLN:
                return "0985";
            case USD:
                return "0840";
            default:
                return null;
        }
    }

    /** The amount in minor units as the 12 digits of an EMV numeric amount. */
    static String amountNumeric(ECLMoney amount) {
        // Null counts as zero, and 1234 minor units gives "000000001234"; the amounts passed from
        // this class have already passed validate, so they are positive and at most twelve digits.
        return String.format(Locale.US, "%012d", amount == null ? 0L : amount.getAmount());
    }

    public void sendEmvApplicationSelectionResponse(RuaEmvApplicationSelectionResponse response) {
        // A null application is ignored in the same way as an answer in the wrong state, so the
        // flow stays in SELECTING_APPLICATION and can still take a proper answer.
        if (state != State.SELECTING_APPLICATION || response.getApplication() == null) {
            listener.onIgnoredAuthResponse();
            return;
        }
        String aid = response.getApplication().getAid();
        // The AID is recorded on the wrapper before the command goes out; startTransaction cleared
        // it, and amountRequested may overwrite it with an AID the reader reports.
        wrapper.setSelectedApplicationIdentifier(aid);
        Map<Parameter, Object> selection = new EnumMap<Parameter, Object>(Parameter.class);
        selection.put(Parameter.Command, Command.EMVFinalApplicationSelection);
        selection.put(Parameter.ApplicationIdentifier, aid);
        // Moves back to STARTED so that handleResponse accepts the reader's next request.
        state = State.STARTED;
        send(selection);
    }

    /**
     * The host's answer to a swiped card: the reader's transaction is closed, then the flow
     * completes (asking for a signature first when the rules want one and the signature option
     * isn't DISABLED or unset).
     */
    public void sendAuthResponse(RuaAuthorizationResponse response) {
        if (state != State.AWAITING_AUTH_RESPONSE) {
            listener.onIgnoredAuthResponse();
            return;
        }
        // Approval is decided by the response code alone: "AA" in any case and "00" approve, while
        // anything else, null included, declines.
        final boolean approved = isApprovalCode(response.getResponseCode());
        // The flow stays in COMPLETING until the stop replies, so a second answer in the meantime
        // is ignored.
        state = State.COMPLETING;
        stopReader(new Runnable() {
            @Override
            public void run() {
                // A signature is requested only for an approved swipe that has the non-EMV
                // signature rule and an enabled option; completion is reported in every case, a
                // decline included.
                state = State.DONE;
                ECLSignatureOption option = properties.getSignatureOption();
                if (approved && properties.hasSignatureRule(RuaTransactionFlowSignatureRuleType.NON_EMV_CREDIT_SIGNATURE_REQUIRED)
                        && option != null && option != ECLSignatureOption.DISABLED) {
                    listener.onSignatureRequired(RuaSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED);
                }
                listener.onEmvTransactionCompleted();
            }
        });
    }

    static boolean isApprovalCode(String responseCode) {
        return "AA".equalsIgnoreCase(responseCode) || "00".equals(responseCode);
    }

    /**
     * The host's answer to the card's online request. A contact card gets it (and gives its
     * final answer); a card that already left (contactless, quick chip) is done with the
     * request's data.
     */
    public void sendEmvAuthResponse(RuaEmvAuthorizationResponse response) {
        if (state != State.AWAITING_EMV_AUTH_RESPONSE) {
            listener.onIgnoredAuthResponse();
            return;
        }
        // Contactless and quick chip cards never see the host's answer: the reader's transaction
        // is stopped, and the stored request data becomes the confirmation.
        if (cardSource == RuaCardReadSource.CONTACTLESS || quickChip) {
            state = State.COMPLETING;
            final RuaEmvAuthorizationConfirmation confirmation = new RuaEmvAuthorizationConfirmation(requestTlv, cardSource);
            stopReader(new Runnable() {
                @Override
                public void run() {
                    finish(confirmation);
                }
            });
            return;
        }
        Map<Parameter, Object> complete = new EnumMap<Parameter, Object>(Parameter.class);
        complete.put(Parameter.Command, Command.EMVCompleteTransaction);
        complete.put(Parameter.ResultofOnlineProcess, response.isApproved() ? RESULT_ONLINE_APPROVED : RESULT_ONLINE_DECLINED);
        // The response code (2 characters) and the authorization code (6 characters) are sent as
        // hex; absent or empty tags are left out by putTag.
        putTag(complete, Parameter.AuthorizationResponseCode, asciiHex(response.getEmvTagValue("8A"), 2));
        putTag(complete, Parameter.AuthorizationCode, asciiHex(response.getEmvTagValue("89"), 6));
        putTag(complete, Parameter.IssuerAuthenticationData, response.getEmvTagValue("91"));
        putTag(complete, Parameter.IssuerScript1, response.getEmvTagValue("71"));
        putTag(complete, Parameter.IssuerScript2, response.getEmvTagValue("72"));
        // The flow stays in COMPLETING until the card's final answer arrives as a response data
        // list, which handleResponse passes to finalAnswer.
        state = State.COMPLETING;
        send(complete);
    }

    /**
     * Leaves the parameter out rather than sending null or an empty string to the reader.
     */
    private static void putTag(Map<Parameter, Object> map, Parameter parameter, String value) {
        if (value != null && !value.isEmpty()) {
            map.put(parameter, value);
        }
    }

    /**
     * An alphanumeric tag value as hex: kept when it already is the hex of its characters,
     * converted when it is the characters themselves (e.g. "Z3" becomes "5A33").
     */
    static String asciiHex(String value, int characters) {
        if (value == null) {
            return null;
        }
        // A value made of exactly twice the character count in hex digits is taken as already
        // encoded: "3030" stays, while "00" (2 characters, not 4) is converted to "3030".
        if (value.length() == characters * 2 && value.matches("[0-9A-Fa-f]+")) {
            return value.toUpperCase(Locale.US);
        }
        return HexUtils.convertASCII2HexaDecimal(value);
    }

    /**
     * Ends the reader's transaction because the caller gave up on it; the caller already knows,
     * so no failure is reported.
     */
    public void endTransactionWithError(RuaWrapperError error) {
        // Ignored when no transaction is running or one is already ending. Otherwise the reader is
        // stopped and the flow lands in DONE with no further listener call.
        if (state == State.IDLE || state == State.DONE || state == State.ENDING) {
            listener.onIgnoredEmvTransactionEnd();
            return;
        }
        logger.info("ending transaction: {}", error);
        state = State.ENDING;
        stopReader(new Runnable() {
            @Override
            public void run() {
                state = State.DONE;
            }
        });
    }

    /**
     * Ends the reader's transaction and starts it again with the same properties.
     */
    public void restartCardRead(RuaWrapperError error) {
        // Needs properties from an earlier start, but it does not check the state, so it also
        // restarts a flow that is already DONE.
        if (properties == null) {
            listener.onIgnoredEmvTransactionStart();
            return;
        }
        logger.info("restarting card read: {}", error);
        final RuaTransactionFlowProperties restart = properties;
        state = State.ENDING;
        stopReader(new Runnable() {
            @Override
            public void run() {
                // The state is reset to IDLE first, because startTransaction ignores a start in
                // any other state, ENDING included.
                state = State.IDLE;
                startTransaction(restart);
            }
        });
    }

    /**
     * Runs the given step after the reader confirms the stop; with no connected device it runs the
     * step at once, so the flow still reaches its next state. The content of the stop reply is not
     * examined.
     */
    private void stopReader(final Runnable then) {
        DeviceManager manager;
        try {
            manager = wrapper.getConnectedDeviceManager();
        } catch (RuaWrapperException e) {
            then.run();
            return;
        }
        Map<Parameter, Object> stop = new EnumMap<Parameter, Object>(Parameter.class);
        stop.put(Parameter.Command, Command.EMVTransactionStop);
        manager.getTransactionManager().sendCommand(stop, new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                then.run();
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
            }
        });
    }

    /**
     * Sends one command and routes its reply to handleResponse; a missing device fails the
     * transaction immediately with the wrapper's error.
     */
    private void send(Map<Parameter, Object> command) {
        DeviceManager manager;
        try {
            manager = wrapper.getConnectedDeviceManager();
        } catch (RuaWrapperException e) {
            state = State.DONE;
            listener.onEmvTransactionFailed(e.getError());
            return;
        }
        manager.getTransactionManager().sendCommand(command, new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                handleResponse(data);
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                // Once either message arrives, fallback stays set for the rest of the transaction;
                // every progress message is also forwarded to the listener as a status update.
                if (message == ProgressMessage.ICCErrorSwipeCard || message == ProgressMessage.WaitFallbackSwipe) {
                    fallback = true;
                }
                listener.onStatusUpdate(RoamRuaWrapper.toStatus(message));
            }
        });
    }

    /**
     * One reader reply in the transaction: what the reader asks or gives next.
     */
    void handleResponse(Map<Parameter, Object> data) {
        // Replies that arrive after an end or a failure, or before any start, are dropped, so a
        // late reply cannot revive a stopped flow.
        if (state == State.ENDING || state == State.DONE || state == State.IDLE) {
            return;
        }
        // Any unsuccessful reply ends the flow at DONE with the reader's error, without sending a
        // stop command.
        if (!RoamRuaWrapper.isSuccess(data)) {
            state = State.DONE;
            listener.onEmvTransactionFailed(RoamRuaWrapper.toWrapperError(data));
            return;
        }
        ResponseType responseType = (ResponseType) data.get(Parameter.ResponseType);
        // A successful reply without a type leaves the state unchanged, so the flow keeps waiting
        // for the next reply.
        if (responseType == null) {
            logger.debug("reply without a response type: {}", data);
            return;
        }
        // Both response data lists end in finalAnswer, with the interface named by the list; types
        // not listed here are only logged.
        switch (responseType) {
            case MAGNETIC_CARD_DATA:
                swipedCard(data);
                break;
            case LIST_OF_AIDS:
                applicationSelection(data);
                break;
            case CONTACT_AMOUNT_DOL:
                amountRequested(data);
                break;
            case CONTACT_ONLINE_DOL:
                onlineRequest(data, RuaCardReadSource.EMV_CONTACT, false);
                break;
            case CONTACT_QUICK_CHIP_RESPONSE_DOL:
                onlineRequest(data, RuaCardReadSource.EMV_CONTACT, true);
                break;
            case CONTACTLESS_ONLINE_DOL:
                onlineRequest(data, RuaCardReadSource.CONTACTLESS, false);
                break;
            case CONTACT_RESPONSE_DOL:
            case CONTACTLESS_RESPONSE_DOL:
                finalAnswer(data, responseType == ResponseType.CONTACTLESS_RESPONSE_DOL
                        ? RuaCardReadSource.CONTACTLESS : RuaCardReadSource.EMV_CONTACT);
                break;
            default:
                logger.debug("unhandled response type {}", responseType);
                break;
        }
    }

    /**
     * properties is non-null here, because handleResponse returns early in IDLE and every other
     * state is reached through a start that set it.
     */
    private boolean modeAllowed(RuaCardReaderMode mode) {
        return properties.getSupportedCardReaderModes().isIncluded(mode);
    }

    /**
     * The reader is stopped before anything is reported, so the listener hears of the refused
     * interface only after the reader's transaction is closed.
     */
    private void rejectEntryMethod() {
        state = State.ENDING;
        stopReader(new Runnable() {
            @Override
            public void run() {
                state = State.DONE;
                listener.onEmvTransactionFailed(RuaWrapperError.CardReadError.CardEntryMethodNotSupported);
            }
        });
    }

    private void swipedCard(Map<Parameter, Object> data) {
        if (!modeAllowed(RuaCardReaderMode.MSR)) {
            rejectEntryMethod();
            return;
        }
        // A swipe always goes to the host as credit card data, and the flow then waits for
        // sendAuthResponse.
        cardSource = RuaCardReadSource.MAGSTRIPE;
        RuaCardData cardData = RoamRuaWrapper.toCardData(data, RuaCardReadSource.MAGSTRIPE, fallback, wrapper.supportsContactless());
        state = State.AWAITING_AUTH_RESPONSE;
        listener.onAuthRequestDataAvailable(new RuaTransactionFlowAuthorizationRequest(cardData, RuaPaymentType.CREDIT));
    }

    @SuppressWarnings("unchecked")
    private void applicationSelection(Map<Parameter, Object> data) {
        Object list = data.get(Parameter.ListOfApplicationIdentifiers);
        List<ECLEmvApplication> applications = new ArrayList<ECLEmvApplication>();
        // A missing or non-list value gives an empty list, which fails the transaction with
        // ApplicationListEmpty after a stop.
        if (list instanceof List) {
            for (ApplicationIdentifier aid : (List<ApplicationIdentifier>) list) {
                applications.add(new ECLEmvApplication(aid.getAID(), priorityOf(aid.getPriorityIndicator()), Boolean.FALSE,
                        aid.getApplicationLabel()));
            }
        }
        if (applications.isEmpty()) {
            state = State.ENDING;
            stopReader(new Runnable() {
                @Override
                public void run() {
                    state = State.DONE;
                    listener.onEmvTransactionFailed(RuaWrapperError.TransactionError.ApplicationListEmpty);
                }
            });
            return;
        }
        // The flow now waits for sendEmvApplicationSelectionResponse.
        state = State.SELECTING_APPLICATION;
        listener.onEmvApplicationSelectionRequired(applications);
    }

    /** The priority (low four bits of the indicator), or null when the indicator isn't a number. */
    static Integer priorityOf(String indicator) {
        if (indicator == null || indicator.trim().isEmpty()) {
            return null;
        }
        try {
            // The indicator is parsed as hex and masked: "81" gives 1 and "0F" gives 15, while
            // text that is not hex gives null.
            return Integer.parseInt(indicator.trim(), 16) & 0x0F;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void amountRequested(Map<Parameter, Object> data) {
        // An amount request comes from a contact card, so the chip mode is checked and the source
        // is set to contact.
        if (!modeAllowed(RuaCardReaderMode.CHIP)) {
            rejectEntryMethod();
            return;
        }
        cardSource = RuaCardReadSource.EMV_CONTACT;
        // When the reader reports the AID it is using, that AID replaces the one stored at
        // selection.
        Object aid = data.get(Parameter.ApplicationIdentifier);
        if (aid != null) {
            wrapper.setSelectedApplicationIdentifier(aid.toString());
        }
        Map<Parameter, Object> transactionData = new EnumMap<Parameter, Object>(Parameter.class);
        transactionData.put(Parameter.Command, Command.EMVTransactionData);
        // The amount is sent again together with the risk management values, and the flow stays in
        // STARTED waiting for the card's online or final data.
        transactionData.put(Parameter.AmountAuthorizedNumeric, amountNumeric(properties.getTransactionBaseAmount()));
        transactionData.put(Parameter.AmountOtherNumeric, amountNumeric(null));
        transactionData.put(Parameter.TerminalFloorLimit, FLOOR_LIMIT);
        transactionData.put(Parameter.ThresholdValue, THRESHOLD_VALUE);
        transactionData.put(Parameter.TargetPercentage, TARGET_PERCENTAGE);
        transactionData.put(Parameter.Maximumtargetpercentage, MAXIMUM_TARGET_PERCENTAGE);
        transactionData.put(Parameter.TerminalActionCodeDefault, TAC_DEFAULT);
        transactionData.put(Parameter.TerminalActionCodeDenial, TAC_DENIAL);
        transactionData.put(Parameter.TerminalActionCodeOnline, TAC_ONLINE);
        send(transactionData);
    }

    private void onlineRequest(Map<Parameter, Object> data, RuaCardReadSource source, boolean isQuickChip) {
        // Contactless requests need the contactless chip mode, while contact and quick chip
        // requests need the chip mode.
        RuaCardReaderMode mode = source == RuaCardReadSource.CONTACTLESS ? RuaCardReaderMode.CHIP_CONTACTLESS : RuaCardReaderMode.CHIP;
        if (!modeAllowed(mode)) {
            rejectEntryMethod();
            return;
        }
        cardSource = source;
        quickChip = isQuickChip;
        // Stored in requestTlv because contactless and quick chip transactions later confirm with
        // this data.
        requestTlv = RuaTlvData.fromReaderResponse(data, wrapper.getEmvKeyDate(), RuaTrackDataFormat.EMV);
        state = State.AWAITING_EMV_AUTH_RESPONSE;
        listener.onEmvAuthRequestDataAvailable(new RuaEmvAuthorizationRequest(requestTlv, source,
                wrapper.supportsContactless(), isQuickChip ? ECLEmvEntryType.QUICKCHIP : ECLEmvEntryType.UNKNOWN));
    }

    private void finalAnswer(Map<Parameter, Object> data, RuaCardReadSource source) {
        // Keeps a source set by an earlier step; only when no earlier step set one does the
        // response type name the interface.
        if (cardSource == null) {
            cardSource = source;
        }
        finish(new RuaEmvAuthorizationConfirmation(
                RuaTlvData.fromReaderResponse(data, wrapper.getEmvKeyDate(), RuaTrackDataFormat.EMV), cardSource));
    }

    /**
     * DONE is set before the listener calls, so a listener that starts a new transaction from
     * these callbacks is accepted. The order is: confirmation, then any signature request, then
     * completion.
     */
    private void finish(RuaEmvAuthorizationConfirmation confirmation) {
        state = State.DONE;
        listener.onEmvAuthConfirmationDataAvailable(confirmation);
        if (signatureRequired(confirmation.getTlvData())) {
            listener.onSignatureRequired(RuaSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED);
        }
        listener.onEmvTransactionCompleted();
    }

    /**
     * Whether the card's cardholder verification (tag 9F34, method in the low six bits of its
     * first byte) includes a paper signature: 03 (offline plain PIN and signature), 05 (offline
     * enciphered PIN and signature) or 1E (signature).
     */
    static boolean signatureRequired(RuaTlvData tlv) {
        String cvm = tlv == null ? null : tlv.getEmvTagValue("9F34");
        if (cvm == null || cvm.length() < 2) {
            return false;
        }
        // For example, "5E0300" gives 0x5E & 0x3F = 0x1E and needs a signature, while "420300"
        // gives 0x02 and does not.
        int method = Integer.parseInt(cvm.substring(0, 2), 16) & 0x3F;
        return method == 0x03 || method == 0x05 || method == 0x1E;
    }
}
