/*
 * Sends commands to a payment terminal over RBA and reports whether each command was accepted.
 * Most operations build an ordered ParamData list, plus TagParamData entries for EMV tag values,
 * or a raw string whose fields are split by the 0x1C separator, and pass it to
 * RbaMessageDispatcher.INSTANCE with the wrapper. The returned ERROR_ID is then mapped to a
 * "started" or "failure" callback on a listener, either one stored through the setters or one
 * passed in with the call. Several methods read results back through RbaOperation getters right
 * after a send, so those reads depend on the matching message having just been exchanged. Static
 * helpers take the wrapper as an argument, and resetToReadyToStart chains an offline command into
 * a line-item soft reset.
 */
package com.fenterio.terminal.ingenico.operation;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionProcessingResponseFlag;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.commerce.rbaconnector.TagParamData;
import com.fenterio.terminal.ingenico.IngenicoBeepType;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusReader;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoMacValueCalculationResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoManualCardEntryMode;
import com.fenterio.terminal.ingenico.IngenicoNonEmvTag;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoParameterReader;
import com.fenterio.terminal.ingenico.IngenicoPinEntryResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoPinSessionKeyLoadResponseStatus;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaVariables;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperException2;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperOperationListener;
import com.fenterio.terminal.ingenico.IngenicoSaveRestoreStateCommandType;
import com.fenterio.terminal.ingenico.IngenicoSetEmvTagDataCommandType;
import com.fenterio.terminal.ingenico.IngenicoSoftResetType;
import com.fenterio.terminal.ingenico.IngenicoStatusIndicator;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.PanDetails;
import com.fenterio.terminal.ingenico.dto.IngenicoAccountTypeSelectionRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoAmountVerificationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoChangeLanguageRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTerminalCapabilities;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.dto.IngenicoGenericConfirmationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGetStatusResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCustomValueEntryRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityQuickValueSelectionRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityValueVerificationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueVerificationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueVerificationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoPaymentTypeSelectionRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoPinEntryRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoPinSessionKeyLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityCustomValueEntryOperationListener;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityQuickValueSelectionOperationListener;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityValueVerificationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoAccountTypeSelectionOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoAmountVerificationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoCardReadOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoChangeLanguageOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvAuthResponseOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvExtApplicationSelectionResponseOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvInitOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvTerminalCapabilitiesOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoExtraChargeConfirmationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoGenericConfirmationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoGetStatusOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoMacValueCalculationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoMacValueVerificationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoNumericInputOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoPaymentTypeSelectionOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoPinEntryOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoPinSessionKeyLoadOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetEmvTagDataOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTerminalOfflineOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTransactionAmountOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTransactionPaymentTypeOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSetTransactionTypeOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSignatureCaptureOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoTerminalHardResetOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoTerminalSoftResetOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoOperationListener;
import com.fenterio.terminal.ingenico.util.GratuityUtil;
import com.fenterio.terminal.ingenico.util.EmvCapabilityParser;
import com.fenterio.terminal.ingenico.util.HexDataUtil;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;
import com.fenterio.terminal.ingenico.util.MoneyFormatUtil;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for executing various commands with the Ingenico terminals.
 */
public class IngenicoOperation {

    /**
     * Pause used only by displayApprovalWithSurchargeDeclined, which blocks the calling thread for
     * this many milliseconds after sending its form, so that call takes at least 2.5 seconds to
     * return.
     */
    private static final int DISPLAY_DELAY_MS = 2500;
    /**
     * Confirmation texts used by startExtraChargeConfirmation. The surcharge and percentage
     * service fee formats take the formatted percentage, for example "3.5%". The flat fee format
     * below takes the formatted money amount instead.
     */
    private static final String SURCHARGE_CONFIRMATION_FORMAT = "You will be assessed a %s surcharge for using a credit card";
    private static final String SERVICE_FEE_FORMAT = "You will be assessed a %s service fee";
    private static final String FLAT_SERVICE_FEE_FORMAT = "You will be assessed a flat service fee amount of %s";
    /**
     * Slf4J wrapper.
     */
    private static final Logger LOG = LoggerFactory.getLogger(IngenicoOperation.class);
    /**
     * All logging in the class, static methods included, goes through this wrapper around the
     * SLF4J logger declared above.
     */
    private static final CommerceLogger COMMERCE_LOG = CommerceLogger.getLogger(LOG);

    /**
     * Wrapper to be used by the operations.
     */
    private final IngenicoRbaWrapper rbaWrapper;

    /**
     * Singleton helper read when the object is built. It decides touch-device behaviour for the
     * gratuity forms, supplies the baseline EMV terminal capabilities, and has its session keys
     * cleared when an authorization response carries a MAC validation failure flag.
     */
    private final IngenicoConfigurationHelper configurationHelper = IngenicoConfigurationHelper.getInstance();

    /*
     * Operation listeners.
     */
    private IngenicoChangeLanguageOperationListener changeLanguageListener = null;

    /**
     * Each listener field below starts null and is filled by its setter. When a field is still
     * null, the matching operation is still sent to the terminal, but its outcome is not reported
     * to anyone.
     */
    private IngenicoCardReadOperationListener cardReadListener = null;

    private IngenicoPinEntryOperationListener pinEntryListener = null;

    private IngenicoEmvInitOperationListener emvInitListener = null;

    /**
     * Receives the started or failure outcome of sendEmvExtApplicationSelectionResponse. Unlike
     * most fields here it has no explicit initializer, which for a field means it is null until
     * set.
     */
    private IngenicoEmvExtApplicationSelectionResponseOperationListener emvExtApplicationSelectionListener;

    private IngenicoEmvAuthResponseOperationListener emvAuthResponseListener = null;

    private IngenicoEmvTerminalCapabilitiesOperationListener emvTerminalCapabilitiesListener;

    private IngenicoAmountVerificationOperationListener amountVerificationListener = null;

    private IngenicoSetTransactionAmountOperationListener transactionAmountListener = null;

    private IngenicoSetTransactionTypeOperationListener transactionTypeListener = null;

    private IngenicoPaymentTypeSelectionOperationListener paymentTypeSelectionListener = null;

    private IngenicoAccountTypeSelectionOperationListener accountTypeSelectionListener = null;

    private IngenicoSetTransactionPaymentTypeOperationListener transactionPaymentTypeListener = null;

    private IngenicoSignatureCaptureOperationListener signatureCaptureListener = null;

    private IngenicoGratuityQuickValueSelectionOperationListener gratuityQuickValueSelectionListener = null;

    /**
     * Read when the adapter built in startGratuityCustomValueEntry fires. That happens inside
     * startNumericInput, so it is the listener set at the moment of that call that receives the
     * gratuity entry outcome.
     */
    private IngenicoGratuityCustomValueEntryOperationListener gratuityCustomValueEntryListener = null;

    private IngenicoGratuityValueVerificationOperationListener gratuityValueVerificationListener = null;

    private IngenicoGenericConfirmationOperationListener genericConfirmationListener = null;

    /**
     * Initializes the operations, for the use with the given wrapper.
     *
     * @param theWrapper
     */
    public IngenicoOperation(IngenicoRbaWrapper theWrapper) {
        // Every instance operation sends through this wrapper. The static methods further down
        // take their own wrapper argument instead.
        this.rbaWrapper = theWrapper;
    }

    /**
     * Each setter replaces any earlier listener for its operation. Passing null silences that
     * operation's callbacks without stopping the command from being sent.
     */
    public void setChangeLanguageListener(IngenicoChangeLanguageOperationListener changeLanguageListener) {
        this.changeLanguageListener = changeLanguageListener;
    }

    public void setCardReadListener(IngenicoCardReadOperationListener cardReadListener) {
        this.cardReadListener = cardReadListener;
    }

    public void setPinEntryListener(IngenicoPinEntryOperationListener pinEntryListener) {
        this.pinEntryListener = pinEntryListener;
    }

    public void setEmvInitListener(IngenicoEmvInitOperationListener emvInitListener) {
        this.emvInitListener = emvInitListener;
    }

    public void setEmvExtApplicationSelectionListener(IngenicoEmvExtApplicationSelectionResponseOperationListener emvExtApplicationSelectionResponseOperationListener) {
        this.emvExtApplicationSelectionListener = emvExtApplicationSelectionResponseOperationListener;
    }

    public void setEmvAuthResponseListener(IngenicoEmvAuthResponseOperationListener emvAuthResponseListener) {
        this.emvAuthResponseListener = emvAuthResponseListener;
    }

    public void setAmountVerificationListener(IngenicoAmountVerificationOperationListener amountVerificationListener) {
        this.amountVerificationListener = amountVerificationListener;
    }

    public void setTransactionAmountListener(IngenicoSetTransactionAmountOperationListener transactionAmountListener) {
        this.transactionAmountListener = transactionAmountListener;
    }

    public void setTransactionTypeListener(IngenicoSetTransactionTypeOperationListener transactionTypeListener) {
        this.transactionTypeListener = transactionTypeListener;
    }

    public void setTransactionPaymentTypeListener(IngenicoSetTransactionPaymentTypeOperationListener transactionSetPaymentTypeListener) {
        this.transactionPaymentTypeListener = transactionSetPaymentTypeListener;
    }

    public void setPaymentTypeSelectionListener(IngenicoPaymentTypeSelectionOperationListener paymentTypeSelectionOperationListener) {
        this.paymentTypeSelectionListener = paymentTypeSelectionOperationListener;
    }

    public void setAccountTypeSelectionListener(IngenicoAccountTypeSelectionOperationListener accountTypeSelectionOperationListener) {
        this.accountTypeSelectionListener = accountTypeSelectionOperationListener;
    }

    public void setSignatureCaptureListener(IngenicoSignatureCaptureOperationListener signatureCaptureListener) {
        this.signatureCaptureListener = signatureCaptureListener;
    }

    public void setGratuityQuickValueSelectionListener(IngenicoGratuityQuickValueSelectionOperationListener gratuityQuickValueSelectionOperationListener) {
        this.gratuityQuickValueSelectionListener = gratuityQuickValueSelectionOperationListener;
    }

    public void setGratuityCustomValueEntryListener(IngenicoGratuityCustomValueEntryOperationListener listener) {
        this.gratuityCustomValueEntryListener = listener;
    }

    public void setGratuityValueVerificationListener(IngenicoGratuityValueVerificationOperationListener gratuityValueVerificationOperationListener) {
        this.gratuityValueVerificationListener = gratuityValueVerificationOperationListener;
    }

    public void setGenericConfirmationListener(IngenicoGenericConfirmationOperationListener listener) {
        this.genericConfirmationListener = listener;
    }

    /**
     * Starts the card read operation.
     *
     * @param cardReadRequest Card read request describing the enabled interfaces.
     */
    public void startCardRead(IngenicoCardReadRequest cardReadRequest) {

        // The list stays null when no request is given, and the card read message is then sent
        // with a null parameter list and no form name.
        ArrayList<ParamData> parameters = null;
        if (cardReadRequest != null) {
            parameters = new ArrayList<>();

            // Placeholder only: inside the branch below every path through the first switch
            // assigns a new code before it is used.
            int interfaceCode = 5;
            // The letters are appended in a fixed order (C, H, M, S), so the string can be matched
            // against the literal cases below. Both proximity flags collapse into a single "C".
            // Example: proximity plus swipe plus contact chip gives "CMS".
            StringBuilder interfaceOptions = new StringBuilder(5);
            if (cardReadRequest.isMsdProximityEnabled() || cardReadRequest.isChipProximityEnabled()) {
                interfaceOptions.append("C");
            }
            if (cardReadRequest.isManualEntryEnabled()) {
                interfaceOptions.append("H");
            }
            if (cardReadRequest.isSwipeEnabled()) {
                interfaceOptions.append("M");
            }
            if (cardReadRequest.isChipContactEnabled()) {
                interfaceOptions.append("S");
            }

            if (interfaceOptions.length() > 0) {
                // The letter string itself tells the terminal which input devices to enable, for
                // example "MS" for swipe and contact chip.
                parameters.add(new ParamData(PARAMETER_ID.P23_REQ_ENABLE_DEVICES, interfaceOptions.toString(), 0));
                String promptIndex = "";
                // Maps the letter combination to a code for the prompt switch. Any combination
                // that includes manual entry "H", such as "CHMS" or "H", falls to the default and
                // yields -1.
                switch (interfaceOptions.toString()) {
                    case "CMS":
                        interfaceCode = 0;
                        break;
                    case "CM":
                        interfaceCode = 1;
                        break;
                    case "MS":
                        interfaceCode = 2;
                        break;
                    case "CS":
                        interfaceCode = 3;
                        break;
                    case "C":
                        interfaceCode = 4;
                        break;
                    case "M":
                        interfaceCode = 5;
                        break;
                    case "S":
                        interfaceCode = 6;
                        break;
                    default:
                        interfaceCode = -1;
                        break;
                }
                // Code -1 matches no case, so promptIndex stays the empty string, and an empty
                // prompt index is still added just below.
                switch (interfaceCode) {
                    case 0:
                        promptIndex = "312";    //Pres/Swipe/Ins
                        break;
                    case 1:
                        promptIndex = "166";    //Pres/Swipe
                        break;
                    case 2:
                        promptIndex = "311";    //Swipe/insert
                        break;
                    case 3:
                        promptIndex = "389";    //Present/Insert
                        break;
                    case 4:
                        promptIndex = "388";    //Present
                        break;
                    case 5:
                        promptIndex = "387";    //Swipe
                        break;
                    case 6:
                        promptIndex = "357";    //Insert
                        break;
                } //switch (interfaceCode)
                parameters.add(new ParamData(PARAMETER_ID.P23_REQ_PROMPT_INDEX, promptIndex, 0));
            } //if

            // Picks a multi-language card read form from the supported language count, the same
            // letter string, and the language-selection-forbidden flag. This also runs when no
            // interface was enabled; the empty string then maps to no form.
            String formName = getCardReadFormName(IngenicoConfigurationHelper.getInstance().getSupportedLanguagesCount(),
                    interfaceOptions.toString(), cardReadRequest.isLanguageSelectionForbidden());
            if (formName != null) {
                parameters.add(new ParamData(PARAMETER_ID.P23_REQ_FORM_NAME, formName, 0));
            }
        } //if

        // The terminal's ERROR_ID alone decides which callback fires. Nothing about the card
        // itself is read here; card data arrives later through other paths.
        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M23_CARD_READ, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (cardReadListener != null) {
                cardReadListener.onCardReadStarted();
            }
        } else {
            if (cardReadListener != null) {
                // Converts the RBA error into the wrapper's own error type before handing it to
                // the listener. The same mapping is used by every send in this class.
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                cardReadListener.onCardReadFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the pin entry operation.
     */
    public void startPinEntry(final IngenicoPinEntryRequest pinEntryRequest) {

        // A PIN entry is only sent when the request has an account number that is not blank after
        // trimming. Otherwise the listener gets AccountNumberNotProvided and nothing goes to the
        // terminal.
        if (pinEntryRequest != null && pinEntryRequest.getAccountNumber() != null && !pinEntryRequest.getAccountNumber().trim().isEmpty()) {

            ArrayList<ParamData> parameters = new ArrayList<>();
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_CUSTOMER_ACC_NUM, pinEntryRequest.getAccountNumber(), 0));
            // The key type and encryption configuration are both sent as "*", and the prompt index
            // is fixed at "14". These values do not depend on the request.
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_SET_KEY_TYPE, "*", 0));
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_SET_ENCRYPTION_CONFIGURATION, "*", 0));
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_PROMPT_INDEX_NUMBER, "14", 0));

            ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M31_PIN_ENTRY, parameters, null);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (pinEntryListener != null) {
                    pinEntryListener.onPinEntryStarted();
                }
            } else {
                if (pinEntryListener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    pinEntryListener.onPinEntryFailure(wrapperError);
                }
            }
        } else {
            if (pinEntryListener != null) {
                pinEntryListener.onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.AccountNumberNotProvided);
            }
        }
    }

    /**
     * Reads the EMV tags of the last terminal capabilities message and combines them with a
     * capabilities baseline. Only the AID (tag 84) is taken from the tags; the card input, CVM and
     * security bytes come from the baseline.
     */
    public IngenicoEmvTerminalCapabilities getEmvTerminalCapabilities() {
        IngenicoTlvData tlvData = new IngenicoTlvData();

        ByteArrayOutputStream out_tag_stream = new ByteArrayOutputStream();
        // getTagParam writes the next tag's bytes into the stream and returns its id. A result of
        // zero or less ends the loop, so a message with no tags gives an empty TLV set.
        int tagId = RbaOperation.getTagParam(MESSAGE_ID.M33_07_EMV_TERMINAL_CAPABILITIES, out_tag_stream);
        while (tagId > 0) {
            // Keeps the low 16 bits of the id and renders them in hex without leading zeros. For
            // example 0x0084 becomes "84", which is the key looked up below.
            String tag = Integer.toHexString(tagId & 0x0FFFF);
            byte[] out_tag_data = out_tag_stream.toByteArray();
            String value = HexDataUtil.byteArrayToHexString(out_tag_data);
            tlvData.putEmvTagValue(tag, value);
            // Clears the stream so the next tag's bytes are not appended after this tag's value.
            out_tag_stream.reset();

            tagId = RbaOperation.getTagParam(MESSAGE_ID.M33_07_EMV_TERMINAL_CAPABILITIES, out_tag_stream);
        } //while

        // The tag state held for this message id is reset only after every tag has been drained
        // into tlvData.
        RbaOperation.resetTagParam(MESSAGE_ID.M33_07_EMV_TERMINAL_CAPABILITIES, -1);

        IngenicoEmvTerminalCapabilities terminalCapabilities = configurationHelper.getTerminalCapabilitiesBaseline(rbaWrapper, false);
        // When the helper returns no baseline, a fixed capability string is parsed instead, so a
        // capabilities object is still returned.
        if (terminalCapabilities == null) {
            terminalCapabilities = EmvCapabilityParser.parseTerminalCapabilities("E0F8C8");
        }
        terminalCapabilities.setAid(tlvData.getEmvTagValue("84"));
        return terminalCapabilities;
    }

    /**
     * Answers the terminal capabilities step, sending the three capability bytes as tag 9F33 when
     * a capabilities object is given. The started or failure outcome goes to
     * emvTerminalCapabilitiesListener.
     */
    public void setEmvTerminalCapabilities(IngenicoEmvTerminalCapabilities ingenicoTerminalCapabilities) {
        ArrayList<ParamData> parameters = new ArrayList<>();
        ArrayList<TagParamData> tagParameters = null;

        // The same three-part header (status "00", packet number "0", packet type "0") is used on
        // the other EMV messages built in this class.
        parameters.add(new ParamData(PARAMETER_ID.P33_07_RES_STATUS, "00", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_07_RES_EMVH_CURRENT_PACKET_NBR, "0", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_07_RES_EMVH_PACKET_TYPE, "0", 0));

        if (ingenicoTerminalCapabilities != null) {
            // Builds the 9F33 value in a fixed order: card input byte, then CVM byte, then
            // security byte. For example, bytes E0, F8, C8 would be sent as those three bytes in
            // that order.
            byte[] terminalCapabilities = new byte[3];
            terminalCapabilities[0] = ingenicoTerminalCapabilities.getCardInputCapabilitiesAsByte();
            terminalCapabilities[1] = ingenicoTerminalCapabilities.getCvmCapabilitiesAsByte();
            terminalCapabilities[2] = ingenicoTerminalCapabilities.getSecurityCapabilitiesAsByte();

            tagParameters = new ArrayList<>();
            // With a null capabilities argument, tagParameters stays null, and only the header
            // parameters are sent.
            tagParameters.add(new TagParamData(MESSAGE_ID.M33_07_EMV_TERMINAL_CAPABILITIES, 0x9f33, terminalCapabilities, 2));
        }

        // The tag state for this message id is reset before the send. Keep this step ahead of
        // sendMessage if the order of calls is changed.
        RbaOperation.resetTagParam(MESSAGE_ID.M33_07_EMV_TERMINAL_CAPABILITIES, -1);

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M33_07_EMV_TERMINAL_CAPABILITIES, parameters,
                tagParameters);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (emvTerminalCapabilitiesListener != null) {
                emvTerminalCapabilitiesListener.onEmvTerminalCapabilitiesStarted();
            }
        } else {
            if (emvTerminalCapabilitiesListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                emvTerminalCapabilitiesListener.onEmvTerminalCapabilitiesFailure(wrapperError);
            }
        }
    }

    /**
     * Retrieves current PIN entry response status.
     *
     * @return PIN entry response status.
     */
    public IngenicoPinEntryResponseStatus getPinEntryResponseStatus() {
        // Reads the status field of the most recent PIN entry response. It is only meaningful
        // after that response has been received, and the raw id is mapped through getStatusById.
        String statusId = RbaOperation.getStringParam(PARAMETER_ID.P31_RES_STATUS);
        return IngenicoPinEntryResponseStatus.getStatusById(statusId);
    }

    /**
     * Starts the EMV transaction initiation.
     */
    public void startEmvInit(Collection<String> emvContactSuspendSteps) {

        // Starts an EMV contact transaction with a fixed header, a resend timer of "5000", and the
        // full update step list A to T.
        ArrayList<ParamData> parameters = new ArrayList<>();
        parameters.add(new ParamData(PARAMETER_ID.P33_00_REQ_STATUS, "00", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_00_REQ_EMVH_CURRENT_PACKET_NBR, "0", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_00_REQ_EMVH_PACKET_TYPE, "0", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_00_REQ_RESEND_TIMER, "5000", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_00_REQ_UPDATE_STEP_LIST, "ABCDEFGHIJKLMNOPQRST", 0));
        // The suspend steps are joined in the collection's iteration order with no separator. For
        // example ["B", "D"] becomes "BD". The parameter is left out entirely when the collection
        // is null or empty.
        if (emvContactSuspendSteps != null && !emvContactSuspendSteps.isEmpty()) {
            StringBuilder suspendSteps = new StringBuilder(32);
            for (String suspendStep : emvContactSuspendSteps) {
                suspendSteps.append(suspendStep);
            }
            parameters.add(new ParamData(PARAMETER_ID.P33_00_REQ_SUSPEND_STEP_LIST, suspendSteps.toString(), 0));
        }

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(this.rbaWrapper, MESSAGE_ID.M33_00_EMV_TRANSACTION_INITIATION, parameters,
                null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (emvInitListener != null) {
                emvInitListener.onEmvInitStarted();
            }
        } else {
            if (emvInitListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                emvInitListener.onEmvInitFailure(wrapperError);
            }
        }
    }

    /**
     * Answers the terminal's request for an external application choice by sending the chosen AID
     * as tag 4F.
     */
    public void sendEmvExtApplicationSelectionResponse(IngenicoEmvExtApplicationSelectionResponse response) {
        ArrayList<ParamData> parameters = new ArrayList<>();
        ArrayList<TagParamData> tagParameters = new ArrayList<>();

        parameters.add(new ParamData(PARAMETER_ID.P33_12_REQ_STATUS, "00", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_12_REQ_EMVH_CURRENT_PACKET_NBR, "0", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_12_REQ_EMVH_PACKET_TYPE, "0", 0));

        // Requires a non-null response with a non-null application; otherwise these calls throw
        // NullPointerException before anything is sent. The AID hex text is turned into raw bytes,
        // so "A0000000031010" becomes seven bytes.
        String appId = response.getEmvApplication().getAid();
        byte[] appIdByteValue = HexDataUtil.hexStringToByteArray(appId);

        tagParameters.add(new TagParamData(MESSAGE_ID.M33_12_EMV_EXTERNAL_AID_SELECT, 0x004f, appIdByteValue, 2));
        // Flag "1" is sent together with the 4F tag entry. Both are built for the same M33.12
        // message.
        parameters.add(new ParamData(PARAMETER_ID.P33_12_REQ_EMV_AID_FLAG, "1", 0));

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M33_12_EMV_EXTERNAL_AID_SELECT, parameters,
                tagParameters);

        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (emvExtApplicationSelectionListener != null) {
                emvExtApplicationSelectionListener.onEmvExtApplicationSelectionResponseStarted();
            }
        } else {
            if (emvExtApplicationSelectionListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                emvExtApplicationSelectionListener.onEmvExtApplicationSelectionResponseFailure(wrapperError);
            }
        }

    }

    /**
     * Sends the action id of commandType, which must be non-null. The per-call listener is only
     * checked once, around both the success and failure branches.
     */
    public void saveRestoreState(IngenicoSaveRestoreStateCommandType commandType, IngenicoOperationListener operationListener) {
        ArrayList<ParamData> parameters = new ArrayList<>();
        parameters.add(new ParamData(PARAMETER_ID.P34_REQ_ACTION, commandType.getId(), 0));

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(this.rbaWrapper, MESSAGE_ID.M34_STATE_SAVE_RESTORE, parameters, null);
        if (operationListener != null) {
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                operationListener.onOperationStarted();
            } else {
                operationListener.onOperationFailed(IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId));
            }
        }
    } //public void saveRestoreState(IngenicoSaveRestoreStateCommandType commandType, IngenicoOperationListener operationListener)

    /**
     * Sends the command type id on the EMV set-data message. The outcome goes to the listener
     * passed in, not to a stored field.
     */
    public void setEmvTagData(IngenicoSetEmvTagDataCommandType commandType, IngenicoSetEmvTagDataOperationListener operationListener) {
        ArrayList<ParamData> parameters = new ArrayList<>();

        parameters.add(new ParamData(PARAMETER_ID.P33_09_REQ_STATUS, "00", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_09_REQ_EMVH_CURRENT_PACKET_NBR, "0", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_09_REQ_EMVH_PACKET_TYPE, "0", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_09_REQ_COMMAND_TYPE, commandType.getId(), 0));

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(this.rbaWrapper, MESSAGE_ID.M33_09_EMV_SET_DATA, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (operationListener != null) {
                operationListener.onSetEmvTagDataStarted();
            }
        } else {
            if (operationListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                operationListener.onSetEmvTagDataFailure(wrapperError);
            }
        }
    } //public void setEmvTagData(IngenicoSetEmvTagDataCommandType commandType, IngenicoSetEmvTagDataOperationListener operationListener)

    /**
     * Responds to the EMV init after the previous operation has completed.
     */
    public void sendEmvAuthResponse(IngenicoEmvAuthorizationResponse emvAuthorizationResponse) {

        // Records every tag already added, in uppercase, so the generic loop further down does not
        // add a second entry for it. Being a TreeSet, it also makes the debug listing
        // alphabetical.
        Set<String> processedTags = new TreeSet<>();

        ArrayList<ParamData> parameters = new ArrayList<>();
        ArrayList<TagParamData> tagParameters = new ArrayList<>();
        // An entry with tag id -1, no data, and flag 1 is placed ahead of every tag value in the
        // list.
        tagParameters.add(new TagParamData(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, -1, null, 1));
        parameters.add(new ParamData(PARAMETER_ID.P33_04_RES_STATUS, "00", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0", 0));
        parameters.add(new ParamData(PARAMETER_ID.P33_04_RES_EMVH_PACKET_TYPE, "0", 0));

        // 8A comes through like an ascii string, not hex. so '30' to RBA comes through as '38 30'
        if (emvAuthorizationResponse.hasEmvTag("8A")) {
            // The value text is sent as its UTF-8 characters rather than decoded from hex. For
            // example "00" is sent as the two bytes 0x30 0x30.
            tagParameters.add(
                    new TagParamData(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x008A, emvAuthorizationResponse.getEmvTagValue("8A").getBytes(Charset.forName("UTF8")), 2));
            processedTags.add("8A");
        }

        // 91 comes through like normal
        if (emvAuthorizationResponse.hasEmvTag("91")) {
            // Unlike 8A, the value is decoded from hex. For example "0A1B" becomes the two bytes
            // 0x0A and 0x1B.
            tagParameters.add(
                    new TagParamData(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x0091, HexDataUtil.hexStringToByteArray(emvAuthorizationResponse.getEmvTagValue("91")), 2));
            processedTags.add("91");
        }

        // Tag 0x1004 with the ASCII value "1" is added on every call, whatever the response
        // contains. Its id is then marked as processed via IngenicoNonEmvTag.
        tagParameters.add(
                new TagParamData(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1004, "1".getBytes(Charset.forName("UTF8")), 2));
        processedTags.add(IngenicoNonEmvTag.ECR_RESPONSE_AVAILABLE.getTagId());

        // 71 comes through like normal
        if (emvAuthorizationResponse.hasEmvTag("71")) {
            // Tags 71 and 72 are hex-decoded like 91. They are only sent when present in the
            // response.
            tagParameters.add(
                    new TagParamData(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x0071, HexDataUtil.hexStringToByteArray(emvAuthorizationResponse.getEmvTagValue("71")), 2));
            processedTags.add("71");
        }

        // 72 comes through like normal
        if (emvAuthorizationResponse.hasEmvTag("72")) {
            tagParameters.add(
                    new TagParamData(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x0072, HexDataUtil.hexStringToByteArray(emvAuthorizationResponse.getEmvTagValue("72")), 2));
            processedTags.add("72");
        }

        // process remaining tags from the metadata
        for (String tag : emvAuthorizationResponse.getEmvTags()) {
            // Tags are compared in uppercase, so a response key "8a" still counts as already
            // handled.
            if (!processedTags.contains(tag.toUpperCase())) {
                // The key is parsed as hex for the tag id, so "9F36" becomes 0x9F36. A key that is
                // not valid hex throws NumberFormatException. The value is sent as UTF-8 text, not
                // decoded from hex.
                tagParameters.add(
                        new TagParamData(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, Integer.valueOf(tag, 16), emvAuthorizationResponse.getEmvTagValue(tag).getBytes(Charset.forName("UTF8")), 2));
                processedTags.add(tag.toUpperCase());
                COMMERCE_LOG.debug("gonna process this extra tag that was in the emvAuthorizationResponse object: {}", tag);
            }
        }

        // Debug only: lists every tag that will be sent, in sorted order, after all additions are
        // done.
        for (String processedTag : processedTags) {
            COMMERCE_LOG.debug("gonna process this tag: {}", processedTag);
        }


        // Handle the authorization response flags
        EnumSet<ECLTransactionProcessingResponseFlag> authResponseFlags = emvAuthorizationResponse.getAuthorizationResponseFlags();

        // Flags are handled before the message goes out. Only AUTH_REQUEST_MAC_VALIDATION_FAILED
        // changes state, by clearing the helper's session keys; every other flag is just logged.
        if (!authResponseFlags.isEmpty()) {
            for (ECLTransactionProcessingResponseFlag authResponseFlag : authResponseFlags) {
                COMMERCE_LOG.debug("EMV Auth Response - Received Flag :: {}", authResponseFlag.name());
                switch (authResponseFlag) {
                    case AUTH_REQUEST_MAC_VALIDATION_FAILED:
                        configurationHelper.clearSessionKeys();
                        break;
                    default:
                        COMMERCE_LOG.debug("EMV Auth Response - Received UNHANDLED Flag :: {}", authResponseFlag.name());
                        break;
                }
            } //for
        } //if

        // The parameters and tag list are complete at this point. The outcome is logged and then
        // reported to emvAuthResponseListener.
        final ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, parameters, tagParameters);
        COMMERCE_LOG.debug("emv_auth_response result: {}", errorId);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (emvAuthResponseListener != null) {
                emvAuthResponseListener.onEmvAuthResponseStarted();
            }
        } else {
            if (emvAuthResponseListener != null) {
                final IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                emvAuthResponseListener.onEmvAuthResponseFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the amount verification operation.
     *
     * @param ingenicoAmountVerificationRequest Amount verification request.
     */
    public void startAmountVerification(IngenicoAmountVerificationRequest ingenicoAmountVerificationRequest) {
        // The request must be non-null, because its getters are called before any checks.
        ECLMoney finalAmount = ingenicoAmountVerificationRequest.getFinalAmount();
        IngenicoTransactionType transactionType = ingenicoAmountVerificationRequest.getTransactionType();

        // When the amount is null or zero, or the transaction type is null, nothing is sent and no
        // listener is told.
        if (finalAmount != null && finalAmount.getAmount() != 0L && transactionType != null) {
            String promptId;
            // Picks the first prompt line from the transaction type. Any type without its own case
            // uses the same prompt as SALE.
            switch (transactionType) {
                case SALE:
                    promptId = "390";
                    break;
                case VOID:
                    promptId = "391";
                    break;
                case RETURN:
                    promptId = "392";
                    break;
                case VOID_RETURN:
                    promptId = "393";
                    break;
                default:
                    promptId = "390";
                    break;
            } //switch

            ArrayList<ParamData> parameters = new ArrayList<>();
            // Each text element id is followed directly by the value for that element. PROMPTLINE1
            // gets a prompt index, and PROMPTLINE2 gets the formatted amount text.
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_FORM_NUMBER, "FENTERIO_AMTV.K3Z", 0));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1", 0));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, promptId, 0));

            String formattedFinalAmount = MoneyFormatUtil.formatAmount(finalAmount);
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE2", 2));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, formattedFinalAmount, 2));

            ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M24_FORM_ENTRY, parameters, null);
            COMMERCE_LOG.debug("[INGENICO] startConfirmAmount :: {}", errorId);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (amountVerificationListener != null) {
                    amountVerificationListener.onAmountVerificationStarted();
                }
            } else {
                if (amountVerificationListener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    amountVerificationListener.onAmountVerificationFailure(wrapperError);
                }
            }
        }
    }

    /**
     * Starts the payment type selection operation.
     *
     * @param ingenicoPaymentTypeSelectionRequest Request holding the allowed payment types.
     */
    public void startPaymentTypeSelection(IngenicoPaymentTypeSelectionRequest ingenicoPaymentTypeSelectionRequest) {
        // Builds a raw form message: the "24." form command, the form file, then 0x1C-separated
        // fields. "TPROMPT6,%s" formatted with "6" yields "TPROMPT6,6".
        StringBuilder customShowFormMessage = new StringBuilder(96);
        customShowFormMessage.append("24.FENTERIO_PAY1.K3Z");
        customShowFormMessage.append('\u001c');
        customShowFormMessage.append(String.format("TPROMPT6,%s", "6"));

        // Adds one enabled button per allowed payment type, named after the lowercased type id. An
        // id "AB" gives the field "Bbtnab,S". The buttons appear in the order the request returns
        // the types.
        for (IngenicoPaymentType paymentType : ingenicoPaymentTypeSelectionRequest.getAllowedPaymentTypes()) {
            customShowFormMessage.append('\u001c');
            customShowFormMessage.append(String.format("Bbtn%s,S", paymentType.getId().toLowerCase()));
        }

        ERROR_ID errorId = sendCustomRequest(customShowFormMessage.toString(), "FENTERIO_PAY1");
        COMMERCE_LOG.debug("[INGENICO] startPaymentTypeSelection :: {}", errorId);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (paymentTypeSelectionListener != null) {
                paymentTypeSelectionListener.onPaymentTypeSelectionStarted();
            }
        } else {
            if (paymentTypeSelectionListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                paymentTypeSelectionListener.onPaymentTypeSelectionFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the account type selection operation.
     *
     * @param ingenicoAccountTypeSelectionRequest Account type selection request.
     */
    public void startAccountTypeSelection(IngenicoAccountTypeSelectionRequest ingenicoAccountTypeSelectionRequest) {
        // Fixed message with buttons 1 and 3 set to S. The request argument does not change its
        // content.
        String customShowFormMessage = "24.ELAVON_ACCT.K3Z\u001cBbtn1,S\u001cBbtn3,S";

        ERROR_ID errorId = sendCustomRequest(customShowFormMessage, "FENTERIO_ACCT");
        COMMERCE_LOG.debug("[INGENICO] startAccountTypeSelection :: {}", errorId);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (accountTypeSelectionListener != null) {
                accountTypeSelectionListener.onAccountTypeSelectionStarted();
            }
        } else {
            if (accountTypeSelectionListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                accountTypeSelectionListener.onAccountTypeSelectionFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the gratuity quick value selection, using a form on touch devices
     * and a menu otherwise.
     *
     * @param gratuityQuickValueSelectionRequest Gratuity quick value selection request.
     */
    public void startGratuityQuickValueSelection(IngenicoGratuityQuickValueSelectionRequest gratuityQuickValueSelectionRequest) {
        // Touch devices get a form with buttons; other devices get a menu message. Both paths
        // report to gratuityQuickValueSelectionListener.
        if (configurationHelper.isTouchDevice()) {
            startGratuityQuickValueForm(gratuityQuickValueSelectionRequest);
        } else {
            startGratuityQuickValueMenu(gratuityQuickValueSelectionRequest);
        }
    }

    /**
     * Appends the "percentage = amount" description of a quick value and its
     * formatted percentage to the given builders.
     */
    private void appendQuickValueDescription(StringBuilder quickValueDesc, StringBuilder quickValuePercentageFormatted, ECLMoney baseAmount,
                                             GratuityQuickValue quickValue) {
        // The percent formatter multiplies by 100 and shows at most one decimal, using the default
        // locale's symbols.
        NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
        percentageFormatter.setMinimumFractionDigits(0);
        percentageFormatter.setMaximumFractionDigits(1);

        // The percentage is rounded to one decimal (HALF_UP) and then divided by 100 for the
        // formatter. For example 18.25 becomes 18.3, then 0.183, which formats as "18.3%". Since
        // the value has one decimal, dividing by 100 always terminates.
        BigDecimal quickValuePercentage = GratuityUtil.resolveGratuityPercentage(quickValue, baseAmount).setScale(1, RoundingMode.HALF_UP);
        quickValuePercentageFormatted.append(percentageFormatter.format(quickValuePercentage.divide(BigDecimal.valueOf(100L))));

        // Appends to the caller's builders without clearing them, producing text like "18.3% = "
        // followed by the formatted gratuity amount. The callers clear both builders after each
        // slot.
        quickValueDesc.append(quickValuePercentageFormatted);
        quickValueDesc.append(" = ");
        quickValueDesc.append(MoneyFormatUtil.formatAmount(GratuityUtil.resolveGratuityAmount(quickValue, baseAmount)));
    }

    private void startGratuityQuickValueMenu(IngenicoGratuityQuickValueSelectionRequest gratuityQuickValueSelectionRequest) {
        // Language choice counts as supported only when more than one language is configured. This
        // flag selects the form name variant.
        boolean langChoiceSupported = IngenicoConfigurationHelper.getInstance().getSupportedLanguagesCount() > 1;

        StringBuilder customShowFormMessage = new StringBuilder(96);
        // Uses the "35." menu message: the form name, the formatted base amount, a count field,
        // then three description fields.
        customShowFormMessage.append("35.");
        customShowFormMessage.append(getGratuityFormName(langChoiceSupported, gratuityQuickValueSelectionRequest.isCustomEntryAllowed()));
        customShowFormMessage.append('\u001c');
        customShowFormMessage.append(MoneyFormatUtil.formatAmount(gratuityQuickValueSelectionRequest.getBaseAmount()));

        List<GratuityQuickValue> quickValues = gratuityQuickValueSelectionRequest.getQuickValueSelections();
        // When the request has no quick values, the defaults from GratuityUtil are added into the
        // list the request returned.
        if (quickValues.isEmpty()) {
            quickValues.addAll(GratuityUtil.getQuickValues());
        }
        int quickValueCount = quickValues.size();

        customShowFormMessage.append('\u001c');
        // The count field is capped at "2". For example 3 quick values send "2", 1 sends "1", and
        // 0 sends "0".
        customShowFormMessage.append(quickValueCount >= 2 ? "2" : String.valueOf(quickValueCount));

        StringBuilder quickValueDesc = new StringBuilder(32);
        StringBuilder quickValuePercentageFormatted = new StringBuilder(8);
        // Always fills three slots. Missing quick values become a single space, and any quick
        // values past the third are not shown.
        for (int i = 0; i < 3; i++) {
            if (i < quickValueCount) {
                GratuityQuickValue quickValue = quickValues.get(i);
                appendQuickValueDescription(quickValueDesc, quickValuePercentageFormatted, gratuityQuickValueSelectionRequest.getBaseAmount(),
                        quickValue);
            } else {
                quickValueDesc.append(" ");
                quickValuePercentageFormatted.append(" ");
            }
            customShowFormMessage.append('\u001c');
            customShowFormMessage.append(quickValueDesc);
            // Both builders are cleared so the next slot starts empty. In the menu, only the
            // description text is placed in the message.
            quickValueDesc.setLength(0);
            quickValuePercentageFormatted.setLength(0);
        }
        // A trailing separator follows the third description.
        customShowFormMessage.append('\u001c');

        // The second argument is the form name without the ".K3Z" extension that was used in the
        // message body.
        ERROR_ID errorId = sendCustomRequest(customShowFormMessage.toString(),
                getGratuityBaseFormName(langChoiceSupported, gratuityQuickValueSelectionRequest.isCustomEntryAllowed()));
        COMMERCE_LOG.debug("[INGENICO] startGratuityQuickValueSelection :: {}", errorId);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (gratuityQuickValueSelectionListener != null) {
                gratuityQuickValueSelectionListener.onGratuityQuickValueSelectionStarted();
            }
        } else {
            if (gratuityQuickValueSelectionListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                gratuityQuickValueSelectionListener.onGratuityQuickValueSelectionFailure(wrapperError);
            }
        }
    }

    private void startGratuityQuickValueForm(IngenicoGratuityQuickValueSelectionRequest gratuityQuickValueSelectionRequest) {
        boolean langChoiceSupported = IngenicoConfigurationHelper.getInstance().getSupportedLanguagesCount() > 1;

        StringBuilder customShowFormMessage = new StringBuilder(96);
        // Sends a "24." form. The base amount goes in the TBASEAMOUNT field, followed by four
        // fields per quick value slot.
        customShowFormMessage.append("24.");
        customShowFormMessage.append(getGratuityFormName(langChoiceSupported, gratuityQuickValueSelectionRequest.isCustomEntryAllowed()));
        customShowFormMessage.append('\u001c');
        customShowFormMessage.append("TBASEAMOUNT,");
        customShowFormMessage.append(MoneyFormatUtil.formatAmount(gratuityQuickValueSelectionRequest.getBaseAmount()));

        List<GratuityQuickValue> quickValues = gratuityQuickValueSelectionRequest.getQuickValueSelections();
        // Fills the list returned by the request with the default quick values when it is empty.
        if (quickValues.isEmpty()) {
            quickValues.addAll(GratuityUtil.getQuickValues());
        }
        int quickValueCount = quickValues.size();

        StringBuilder quickValueDesc = new StringBuilder(32);
        StringBuilder quickValuePercentageFormatted = new StringBuilder(8);
        // For slot i (1 to 3) this appends "QUICKVALUEDESCi", then "TQUICKVALUEDESCi,<desc>", then
        // "Bbtni,S" or "Bbtni,H", then "Bbtni,<percentage>". A missing slot gets a space for both
        // texts and H for its button.
        for (int i = 0; i < 3; i++) {
            boolean quickValueAvailable = false;
            if (i < quickValueCount) {
                quickValueAvailable = true;
                GratuityQuickValue quickValue = quickValues.get(i);
                appendQuickValueDescription(quickValueDesc, quickValuePercentageFormatted, gratuityQuickValueSelectionRequest.getBaseAmount(),
                        quickValue);
            } else {
                quickValueDesc.append(" ");
                quickValuePercentageFormatted.append(" ");
            }

            customShowFormMessage.append('\u001c');
            customShowFormMessage.append("QUICKVALUEDESC");
            customShowFormMessage.append(i + 1);
            customShowFormMessage.append('\u001c');
            customShowFormMessage.append("TQUICKVALUEDESC");
            customShowFormMessage.append(i + 1);
            customShowFormMessage.append(",");
            customShowFormMessage.append(quickValueDesc);
            // Clears the description only after it has been copied into the message, so the next
            // slot starts empty.
            quickValueDesc.delete(0, quickValueDesc.length());

            customShowFormMessage.append('\u001c');
            customShowFormMessage.append("Bbtn");
            customShowFormMessage.append(i + 1);
            customShowFormMessage.append(",");
            customShowFormMessage.append(quickValueAvailable ? "S" : "H");

            customShowFormMessage.append('\u001c');
            customShowFormMessage.append("Bbtn");
            customShowFormMessage.append(i + 1);
            customShowFormMessage.append(",");
            customShowFormMessage.append(quickValuePercentageFormatted);
            quickValuePercentageFormatted.delete(0, quickValuePercentageFormatted.length());
        }

        // Button 4 is added as S only when custom entry is allowed. Otherwise no field for it is
        // sent.
        if (gratuityQuickValueSelectionRequest.isCustomEntryAllowed()) {
            customShowFormMessage.append('\u001c');
            customShowFormMessage.append("Bbtn4,S");
        }

        customShowFormMessage.append('\u001c');
        // Button A is set to S when more than one language is configured, and to H otherwise.
        customShowFormMessage.append(langChoiceSupported ? "BbtnA,S" : "BbtnA,H");

        // Same name that getGratuityBaseFormName gives on a touch device.
        ERROR_ID errorId = sendCustomRequest(customShowFormMessage.toString(), "E_GRAT_Q");
        COMMERCE_LOG.debug("[INGENICO] startGratuityQuickValueSelection :: {}", errorId);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (gratuityQuickValueSelectionListener != null) {
                gratuityQuickValueSelectionListener.onGratuityQuickValueSelectionStarted();
            }
        } else {
            if (gratuityQuickValueSelectionListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                gratuityQuickValueSelectionListener.onGratuityQuickValueSelectionFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the change language operation.
     *
     * @param request Change language request object.
     */
    public void startChangeLanguage(final IngenicoChangeLanguageRequest request) {

        // Buttons 1, 2 and 3 stand for English, Spanish and French. Each is set to S when the
        // request supports that language and to H otherwise.
        String customMessage = "24.E_LANG.K3Z" + '\u001c' +
                (request.isLanguageSupported(ECLLanguageCode.ENGLISH) ? "Bbtn1,S" : "Bbtn1,H") + '\u001c' +
                (request.isLanguageSupported(ECLLanguageCode.SPANISH) ? "Bbtn2,S" : "Bbtn2,H") + '\u001c' +
                (request.isLanguageSupported(ECLLanguageCode.FRENCH) ? "Bbtn3,S" : "Bbtn3,H");

        ERROR_ID errorId = sendCustomRequest(customMessage, "E_LANG");
        COMMERCE_LOG.debug("[INGENICO] startChangeLanguage :: {}", errorId);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (changeLanguageListener != null) {
                changeLanguageListener.onChangeLanguageStarted();
            }
        } else {
            if (changeLanguageListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                changeLanguageListener.onChangeLanguageFailure(wrapperError);
            }
        }
    }

    /**
     * Shows the transaction approval with surcharge declined.
     *
     * @param theWrapper
     */
    public static void displayApprovalWithSurchargeDeclined(final IngenicoRbaWrapper theWrapper) {

        // Static, with no listener: the send result is only logged, and the method then waits
        // whether or not the form was accepted.
        ArrayList<ParamData> parameters = new ArrayList<>();

        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_FORM_NUMBER, "APPV_SCD.K3Z", 0));
        final ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M24_FORM_ENTRY, parameters, null);
        COMMERCE_LOG.debug("[INGENICO] displayTransactionApprovalWithSurchargeDeclined :: {}", errorId);

        // Blocks the caller for DISPLAY_DELAY_MS. An interrupt or any other exception during the
        // wait is logged, and the method then returns.
        try {
            Thread.sleep(DISPLAY_DELAY_MS);
        } catch (Exception e) {
            COMMERCE_LOG.error("\"[INGENICO] displayTransactionApprovalWithSurchargeDeclined got error while waiting", e);
        }
        COMMERCE_LOG.debug("[INGENICO] displayTransactionApprovalWithSurchargeDeclined completed");
    }

    /**
     * Static and without a listener. The account balance from the response is formatted into the
     * ACCOUNTBALANCE element, and the result is only logged.
     */
    public static void showAccountBalance(IngenicoRbaWrapper theWrapper, IngenicoAuthorizationResponse response) {
        ArrayList<ParamData> parameters = new ArrayList<>();

        String accountBalanceFormName = "E_BAL_INQ.K3Z";
        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_FORM_NUMBER, accountBalanceFormName, 0));
        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "ACCOUNTBALANCE", 2));
        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, MoneyFormatUtil.formatAmount(response.getAccountBalance()), 2));
        final ERROR_ID result = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M24_FORM_ENTRY, parameters, null);
        COMMERCE_LOG.debug("[INGENICO] showAccountBalance :: {}", result);
    }

    /**
     * Start the confirmation process for an extra charge (Surcharge or Service Fee)
     */
    public void startExtraChargeConfirmation(IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome, ECLMoney transactionBaseAmount, IngenicoExtraChargeConfirmationOperationListener extraChargeConfirmationOperationListener) {
        // The form and prompt defaults are kept for any type other than CREDIT_SURCHARGE and
        // SERVICE_FEE_P, for example SERVICE_FEE_A.
        ArrayList<ParamData> parameters = new ArrayList<>();

        String extraChargeFormName = "E_SFA_CNF.K3Z";
        String promptId = "PROMPT254";

        // A switch over an enum throws NullPointerException when the lookup type is null.
        switch (extraChargeLookupOutcome.extraChargeLookupType) {
            case CREDIT_SURCHARGE:
                extraChargeFormName = "E_SC_CNF.K3Z";
                promptId = "PROMPT251";
                break;
            case SERVICE_FEE_P:
                extraChargeFormName = "E_SF_CNF.K3Z";
                promptId = "PROMPT253";
                break;
        }

        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_FORM_NUMBER, extraChargeFormName, 0));
        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "BASEAMOUNT", 2));
        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, MoneyFormatUtil.formatAmount(transactionBaseAmount), 2));

        String extraChargeAmount = MoneyFormatUtil.formatAmount(extraChargeLookupOutcome.extraChargeAmount);

        String extraChargePercentageStr = null;
        // A percentage text is built for every type except SERVICE_FEE_A, with zero to two
        // decimals. For example 3.5 becomes 0.035, shown as "3.5%", and 2.75 is shown as "2.75%".
        if (extraChargeLookupOutcome.extraChargeLookupType != ECLExtraChargeType.SERVICE_FEE_A) {
            NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
            percentageFormatter.setMinimumFractionDigits(0);
            percentageFormatter.setMaximumFractionDigits(2);

            extraChargePercentageStr = String.format("%s", percentageFormatter.format(extraChargeLookupOutcome.extraChargePercent.doubleValue() / 100d));
        }

        String confirmationStr;
        // A flat service fee shows the formatted amount. CREDIT_SURCHARGE uses the surcharge text,
        // and any other type uses the percentage service fee text. For example a 3 percent
        // surcharge gives "You will be assessed a 3% surcharge for using a credit card".
        if (extraChargeLookupOutcome.extraChargeLookupType == ECLExtraChargeType.SERVICE_FEE_A) {
            confirmationStr = String.format(FLAT_SERVICE_FEE_FORMAT, extraChargeAmount);
        } else {
            confirmationStr = String.format(extraChargeLookupOutcome.extraChargeLookupType == ECLExtraChargeType.CREDIT_SURCHARGE ? SURCHARGE_CONFIRMATION_FORMAT : SERVICE_FEE_FORMAT, extraChargePercentageStr);
        }

        // The confirmation sentence is placed in the prompt element chosen above, after the base
        // amount element.
        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, promptId, 2));
        parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, confirmationStr, 2));

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M24_FORM_ENTRY, parameters, null);

        COMMERCE_LOG.debug("[INGENICO] startExtraChargeConfirmation :: {}", errorId);
        // The listener is passed per call. On success it receives the same lookup outcome that was
        // given in, so it can act on it later.
        if (extraChargeConfirmationOperationListener != null) {
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                extraChargeConfirmationOperationListener.onExtraChargeConfirmationStarted(extraChargeLookupOutcome);
            } else {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                extraChargeConfirmationOperationListener.onExtraChargeConfirmationFailure(wrapperError);
            }
        }
    }

    public void startGratuityCustomValueEntry(IngenicoGratuityCustomValueEntryRequest gratuityCustomValueEntryRequest) {
        // Reuses the generic numeric input with fixed prompt "19" and format "22", input length 0
        // to 10, and its own form file. The request argument does not affect what is sent.
        String promptId = "19";
        String formatId = "22";


        // Adapter that forwards numeric input callbacks to the gratuity custom entry listener
        // stored on this object. Both callbacks check that listener for null.
        IngenicoNumericInputOperationListener numericInputOperationListener = new IngenicoNumericInputOperationListener() {
            @Override
            public void onNumericInputFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                if (IngenicoOperation.this.gratuityCustomValueEntryListener != null) {
                    IngenicoOperation.this.gratuityCustomValueEntryListener.onGratuityCustomValueEntryFailure(ingenicoRbaWrapperError);
                }
            }

            @Override
            public void onNumericInputStarted() {
                if (IngenicoOperation.this.gratuityCustomValueEntryListener != null) {
                    IngenicoOperation.this.gratuityCustomValueEntryListener.onGratuityCustomValueEntryStarted();
                }
            }

        };
        startNumericInput(numericInputOperationListener, promptId, formatId, 0, 10, "E_GRAT_CUS.K3Z");
    }


    /**
     * Start the start gratuity value verification operation.
     *
     * @param ingenicoGratuityValueVerificationRequest Gratuity value verification request.
     */
    public void startGratuityValueVerification(IngenicoGratuityValueVerificationRequest ingenicoGratuityValueVerificationRequest) {
        ECLMoney baseAmount = ingenicoGratuityValueVerificationRequest.getBaseAmount();
        ECLMoney gratuityAmount = ingenicoGratuityValueVerificationRequest.getGratuityAmount();
        BigDecimal gratuityPercentage = ingenicoGratuityValueVerificationRequest.getGratuityPercentage();
        ECLMoney finalAmount = ingenicoGratuityValueVerificationRequest.getFinalAmount();

        // All four request values must be present. If any is null, nothing is sent and the
        // listener receives InvalidOperationParameters.
        if (baseAmount != null && gratuityAmount != null && gratuityPercentage != null && finalAmount != null) {
            NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
            percentageFormatter.setMinimumFractionDigits(0);
            percentageFormatter.setMaximumFractionDigits(1);

            ArrayList<ParamData> parameters = new ArrayList<>();

            // Fills four elements of the confirmation form in order: base amount, total with
            // gratuity, gratuity amount, and gratuity percentage.
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_FORM_NUMBER, "E_GRAT_CNF.K3Z", 0));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "BASEAMOUNT", 2));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, MoneyFormatUtil.formatAmount(baseAmount), 2));

            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "AMOUNTTOTALWITHGRATUITY", 2));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, MoneyFormatUtil.formatAmount(finalAmount), 2));

            String gratuityAmountStr = String.format("%s", MoneyFormatUtil.formatAmount(gratuityAmount));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "AMOUNTGRATUITY", 2));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, gratuityAmountStr, 2));

            // Divides by 100 at scale 4 with HALF_UP, then formats with at most one decimal. For
            // example 15 becomes 0.1500, shown as "15%", and 18.75 becomes 0.1875, shown as
            // "18.8%".
            String gratuityPercentageStr = String.format("%s", percentageFormatter.format(gratuityPercentage.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP)));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PERCENTAGEGRATUITY", 2));
            parameters.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, gratuityPercentageStr, 2));

            ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M24_FORM_ENTRY, parameters, null);
            COMMERCE_LOG.debug("[INGENICO] startGratuityValueVerification :: {}", errorId);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (gratuityValueVerificationListener != null) {
                    gratuityValueVerificationListener.onGratuityValueVerificationStarted();
                }
            } else {
                if (gratuityValueVerificationListener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    gratuityValueVerificationListener.onGratuityValueVerificationFailure(wrapperError);
                }
            }
        } else {
            if (gratuityValueVerificationListener != null) {
                gratuityValueVerificationListener.onGratuityValueVerificationFailure(IngenicoRbaWrapperError.GeneralError.InvalidOperationParameters);
            }
        }
    }

    public IngenicoEmvStatusResponse getEmvStatus() {
        ArrayList<ParamData> parameters = new ArrayList<>();

        // These header parameters carry 2 as their last argument, where the other EMV headers in
        // this class use 0.
        parameters.add(new ParamData(PARAMETER_ID.P33_01_REQ_STATUS, "00", 2));
        parameters.add(new ParamData(PARAMETER_ID.P33_01_REQ_EMVH_CURRENT_PACKET_NBR, "0", 2));
        parameters.add(new ParamData(PARAMETER_ID.P33_01_REQ_EMVH_PACKET_TYPE, "0", 2));

        ERROR_ID result = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M33_01_EMV_STATUS, parameters, null);


        // On success the status is read from the terminal's response through
        // IngenicoEmvStatusReader. On failure an empty response object is returned, never null.
        if (result == ERROR_ID.RESULT_SUCCESS) {
            IngenicoEmvStatusReader emvStatusFactory = new IngenicoEmvStatusReader();
            IngenicoEmvStatusResponse responseObj = emvStatusFactory.readStatus();
            return responseObj;
        } else {
            return new IngenicoEmvStatusResponse();
        }
    }

    public static void setTerminalOffline(final IngenicoRbaWrapper theWrapper, final IngenicoSetTerminalOfflineOperationListener listener) {
        ArrayList<ParamData> parameters = new ArrayList<>();
        // Sends reason code "0000". resetToReadyToStart uses this method as the first step before
        // its soft reset.
        parameters.add(new ParamData(PARAMETER_ID.P00_REQ_REASON_CODE, "0000", 0));
        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M00_OFFLINE, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onSetTerminalOfflineStarted();
            }
        } else {
            if (listener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                listener.onSetTerminalOfflineFailure(wrapperError);
            }
        }
    }

    public void hardReset(IngenicoTerminalHardResetOperationListener listener) {
        ArrayList<ParamData> parameters = new ArrayList<>();
        // Hard reset with the clear-line-display parameter set to "1". The outcome goes to the
        // listener passed in.
        parameters.add(new ParamData(PARAMETER_ID.P10_REQ_CLEAR_LINE_DISPLAY, "1", 0));
        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(this.rbaWrapper, MESSAGE_ID.M10_HARD_RESET, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onTerminalHardResetStarted();
            }
        } else {
            if (listener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                listener.onTerminalHardResetFailure(wrapperError);
            }
        }
    }

    public static void softReset(IngenicoRbaWrapper theWrapper, IngenicoSoftResetType softResetType, IngenicoTerminalSoftResetOperationListener listener) {
        // A line-items reset first clears the user runtime variables through IngenicoRbaVariables,
        // before the M15 message is sent. Other reset types skip that step.
        if (softResetType == IngenicoSoftResetType.LINE_ITEMS_RESET) {
            IngenicoRbaVariables.clearUserRuntimeVariable(theWrapper);
        }
        ArrayList<ParamData> parameters = new ArrayList<>();
        parameters.add(new ParamData(PARAMETER_ID.P15_REQ_RESET_TYPE, softResetType.getId(), 0));
        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M15_SOFT_RESET, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onTerminalSoftResetStarted();
            }
        } else {
            if (listener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                listener.onTerminalSoftResetFailure(wrapperError);
            }
        }
    }

    public IngenicoStatusIndicator getStatusIndicator() {
        // Stays Undefined_Empty when the status message fails. Otherwise the indicator id read
        // from the response is mapped.
        IngenicoStatusIndicator indicator = IngenicoStatusIndicator.Undefined_Empty;
        ERROR_ID result = RbaMessageDispatcher.INSTANCE.sendMessage(this.rbaWrapper, MESSAGE_ID.M11_STATUS, null, null);
        if (result == ERROR_ID.RESULT_SUCCESS) {
            String status = RbaOperation.getStringParam(PARAMETER_ID.P11_RES_STATUS_INDICATOR);
            indicator = IngenicoStatusIndicator.getStatusIndicatorById(status);
        }
        return indicator;
    }

    /**
     * Starts setting the transaction amount.
     *
     * @param amount Amount value.
     */
    public void setTransactionAmount(long amount) {

        // The amount is zero-padded to at least three digits. For example 5 becomes "005" and 1234
        // becomes "1234".
        String amountString = String.format("%03d", amount);

        long amountStringLength = amountString.length();
        if (amountStringLength < 3) {
            if (transactionAmountListener != null) {
                transactionAmountListener.onSetTransactionAmountFailure(IngenicoRbaWrapperError.AmountVerificationError.AmountTooSmall);
            }
        } else if (amountStringLength > 9) {
            if (transactionAmountListener != null) {
                transactionAmountListener.onSetTransactionAmountFailure(IngenicoRbaWrapperError.AmountVerificationError.AmountTooLarge);
            }
        } else {
            ArrayList<ParamData> parameters = new ArrayList<>();
            // The amount parameter is added twice, first with a null value and flag 1, then with
            // the padded string. Cashback is always "0000".
            parameters.add(new ParamData(PARAMETER_ID.P13_REQ_AMOUNT, null, 1));
            parameters.add(new ParamData(PARAMETER_ID.P13_REQ_AMOUNT, amountString, 0));
            parameters.add(new ParamData(PARAMETER_ID.P13_REQ_CASHBACK, "0000", 0));

            ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M13_AMOUNT, parameters, null);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (transactionAmountListener != null) {
                    transactionAmountListener.onSetTransactionAmountStarted();
                }
            } else {
                if (transactionAmountListener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    transactionAmountListener.onSetTransactionAmountFailure(wrapperError);
                }
            }
        } //if
    }

    /**
     * Starts setting the transaction type.
     *
     * @param transactionType Transaction type.
     */
    public void setTransactionType(IngenicoTransactionType transactionType) {
        COMMERCE_LOG.info("IngenicoOperation::setTransactionType - Setting to value [{}]", transactionType);
        // A null type is not sent. The listener receives TransactionTypeInvalidOrNotSpecified
        // instead.
        if (transactionType != null) {
            ArrayList<ParamData> parameters = new ArrayList<>();
            parameters.add(new ParamData(PARAMETER_ID.P14_REQ_TXN_TYPE, transactionType.getId(), 0));
            ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M14_SET_TXN_TYPE, parameters, null);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (transactionTypeListener != null) {
                    transactionTypeListener.onSetTransactionTypeStarted();
                }
            } else {
                if (transactionTypeListener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    transactionTypeListener.onSetTransactionTypeFailure(wrapperError);
                }
            }
        } else {
            if (transactionTypeListener != null) {
                transactionTypeListener.onSetTransactionTypeFailure(IngenicoRbaWrapperError.TransactionError.TransactionTypeInvalidOrNotSpecified);
            }
        }
    }

    public void setTransactionPaymentType(IngenicoPaymentType paymentType, ECLMoney transactionAmount, boolean force) {
        ArrayList<ParamData> parameters = new ArrayList<>();
        parameters.add(new ParamData(PARAMETER_ID.P04_REQ_PAYMENT_TYPE, paymentType.getId(), 0));
        // force true is sent as "0", and false as "1". The amount is the raw long with no padding,
        // for example 1250 becomes "1250". paymentType and transactionAmount must be non-null.
        parameters.add(new ParamData(PARAMETER_ID.P04_REQ_FORCE_PAYMENT_TYPE, force ? "0" : "1", 0));
        parameters.add(new ParamData(PARAMETER_ID.P04_REQ_AMOUNT, Long.toString(transactionAmount.getAmount()), 0));

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M04_SET_PAYMENT_TYPE, parameters, null);

        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (transactionPaymentTypeListener != null) {
                transactionPaymentTypeListener.onSetTransactionPaymentTypeStarted();
            }
        } else {
            if (transactionPaymentTypeListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                transactionPaymentTypeListener.onSetTransactionPaymentTypeFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the signature capture operation.
     *
     * @param isOptional True if the signature is optional for the configured
     *                   CVM, false otherwise.
     */
    public void showSignatureCapture(boolean isOptional) {

        ArrayList<ParamData> parameters = new ArrayList<>();
        // Prompt index "165" is used for both forms. Only the form name depends on whether the
        // signature is optional.
        parameters.add(new ParamData(PARAMETER_ID.P20_REQ_PROMPT_INDEX, "165", 0));

        String formName;
        if (isOptional) {
            formName = "OPT_SIGN.K3Z";
        } else {
            formName = "SIGN.K3Z";
        }
        parameters.add(new ParamData(PARAMETER_ID.P20_REQ_FORM_NAME, formName, 0));

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M20_SIGNATURE, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (signatureCaptureListener != null) {
                signatureCaptureListener.onSignatureCaptureStarted();
            }
        } else {
            if (signatureCaptureListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                signatureCaptureListener.onSignatureCaptureFailure(wrapperError);
            }
        }
    }

    public static void showPredefinedMessage(IngenicoRbaWrapper theWrapper, IngenicoShowPredefinedMessageRequest predefinedMessageRequest, IngenicoRbaWrapperOperationListener listener) {
        // Without a request or message type nothing is sent, and the listener receives
        // MessageTypeNotProvided.
        if (predefinedMessageRequest != null && predefinedMessageRequest.getPredefinedMessageType() != null) {
            String customMessageFormName = "MSG.K3Z";
            String messageId;
            Integer displayTime;

            // Each type maps to a prompt id and its default display time. DEVICE_UPDATING sends
            // literal text on its own form. Any type without a case falls back to the PROCESSING
            // prompt and time.
            switch (predefinedMessageRequest.getPredefinedMessageType()) {
                case AUTHORIZING:
                    messageId = "309";
                    displayTime = IngenicoPredefinedMessageType.AUTHORIZING.getDisplayTime();
                    break;
                case WAIT_PLEASE:
                    messageId = "172";
                    displayTime = IngenicoPredefinedMessageType.WAIT_PLEASE.getDisplayTime();
                    break;
                case TXN_APPROVED:
                    messageId = "21";
                    displayTime = IngenicoPredefinedMessageType.TXN_APPROVED.getDisplayTime();
                    break;
                case TXN_DECLINED:
                    messageId = "22";
                    displayTime = IngenicoPredefinedMessageType.TXN_DECLINED.getDisplayTime();
                    break;
                case TXN_CANCELLED:
                    messageId = "23";
                    displayTime = IngenicoPredefinedMessageType.TXN_CANCELLED.getDisplayTime();
                    break;
                case THANK_YOU:
                    messageId = "394";
                    displayTime = IngenicoPredefinedMessageType.THANK_YOU.getDisplayTime();
                    break;
                case PROCESSING:
                    messageId = "2";
                    displayTime = IngenicoPredefinedMessageType.PROCESSING.getDisplayTime();
                    break;
                case REMOVE_CARD:
                    messageId = "292";
                    displayTime = IngenicoPredefinedMessageType.REMOVE_CARD.getDisplayTime();
                    break;
                case DEVICE_UPDATING:
                    messageId = "Update in Progress... Do Not Disconnect!";
                    displayTime = IngenicoPredefinedMessageType.DEVICE_UPDATING.getDisplayTime();
                    customMessageFormName = "MSGTHICK.K3Z";
                    break;
                default:
                    messageId = "2";
                    displayTime = IngenicoPredefinedMessageType.PROCESSING.getDisplayTime();
                    break;
            } //switch

            // A display time in the request overrides the default chosen above.
            Integer requestedDisplayTime = predefinedMessageRequest.getDisplayTime();
            if (requestedDisplayTime != null) {
                displayTime = requestedDisplayTime;
            }

            // Builds "24.<form>", then "TPROMPTLINE1,<id or text>", then "t,<time>", with -1 sent
            // as "0". For example THANK_YOU with a requested time of 3 gives "24.MSG.K3Z",
            // "TPROMPTLINE1,394", "t,3".
            String customMessage =
                    "24." + customMessageFormName + '\u001c' +
                            "TPROMPTLINE1," + messageId + '\u001c' +
                            "t," + (displayTime == -1 ? "0" : displayTime.toString());

            // The listener hears success as soon as the string is accepted. It is not told when
            // the message leaves the screen.
            final ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendStringMessage(theWrapper, customMessage, Boolean.FALSE);
            if (listener != null) {
                if (errorId != ERROR_ID.RESULT_SUCCESS) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    listener.onShowPredefinedMessageFailure(wrapperError);

                } else {
                    listener.onShowPredefinedMessageSuccess();
                }
            }
        } else {
            if (listener != null) {
                listener.onShowPredefinedMessageFailure(IngenicoRbaWrapperError.PredefinedMessageError.MessageTypeNotProvided);
            }
        }
    }

    public static void beep(IngenicoRbaWrapper theWrapper, IngenicoBeepType beepType) {
        ArrayList<ParamData> parameters = new ArrayList<>();

        // Tone and duration come from the beep type. The send result is ignored, so a failed beep
        // is not reported.
        parameters.add(new ParamData(PARAMETER_ID.P51_REQ_TONE, beepType.getTone(), 0));
        parameters.add(new ParamData(PARAMETER_ID.P51_REQ_TIME, beepType.getDuration(), 0));

        RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M51_BEEP, parameters, null);
    }

    public void startGenericConfirmation(IngenicoGenericConfirmationRequest genericConfirmationRequest) {

        StringBuilder customMessage = new StringBuilder(100);

        customMessage.append("24.");
        customMessage.append("E_GEN_CNF.K3Z");
        customMessage.append('\u001c');
        customMessage.append("TPROMPTLINE1,");
        // The prompt field carries whatever the request supplies, either a prompt id or literal
        // text.
        customMessage.append(genericConfirmationRequest.getPromptIdOrText());

        // One field per map entry, in the map's iteration order. The value is used as given, so
        // entry "1" mapped to "S" becomes "Bbtn1,S".
        for (String buttonId : genericConfirmationRequest.getButtonIdToPromptMap().keySet()) {
            customMessage.append('\u001c');
            customMessage.append(String.format("Bbtn%s,%s", buttonId, genericConfirmationRequest.getButtonIdToPromptMap().get(buttonId)));
        }

        ERROR_ID errorId = sendCustomRequest(customMessage.toString(), "E_GEN_CNF");
        COMMERCE_LOG.debug("[INGENICO] showGenericConfirmation :: {}", errorId);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (genericConfirmationListener != null) {
                genericConfirmationListener.onGenericConfirmationStarted();
            }
        } else {
            if (genericConfirmationListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                genericConfirmationListener.onGenericConfirmationFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the numeric input operation.
     */
    private void startNumericInput(IngenicoNumericInputOperationListener listener, String promptId, String formatId, int minLength, int maxLength,
                                   String formFile) {

        ArrayList<ParamData> parameters = new ArrayList<>();
        parameters.add(new ParamData(PARAMETER_ID.P21_REQ_PROMPT_INDEX, promptId, 0));
        parameters.add(new ParamData(PARAMETER_ID.P21_REQ_FORMAT_SPECIFIER, formatId, 0));
        // The lengths are sent as two-digit zero-padded text. For example min 0 becomes "00" and
        // max 10 becomes "10". Display character "0" is fixed.
        parameters.add(new ParamData(PARAMETER_ID.P21_REQ_MIN_INPUT_LENGTH, String.format("%02d", minLength), 0));
        parameters.add(new ParamData(PARAMETER_ID.P21_REQ_MAX_INPUT_LENGTH, String.format("%02d", maxLength), 0));
        parameters.add(new ParamData(PARAMETER_ID.P21_REQ_DISPLAY_CHAR, "0", 0));

        // The form file is optional; with null, no form parameter is added.
        if (formFile != null) {
            parameters.add(new ParamData(PARAMETER_ID.P21_REQ_FORM_SPECIFIC_INDEX, formFile, 0));
        }

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M21_NUMERIC_INPUT, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onNumericInputStarted();
            }
        } else {
            if (listener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                listener.onNumericInputFailure(wrapperError);
            }
        }
    }

    /**
     * Allows free-form input of RBA string messages. Should be used with
     * caution.
     *
     * @param customRequestString String to be sent to RBA.
     */
    private ERROR_ID sendCustomRequest(String customRequestString, String formName) {
        // Sends the raw string with the FALSE flag and returns the terminal's result unchanged,
        // for the caller to map to callbacks.
        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendStringMessage(rbaWrapper, customRequestString, Boolean.FALSE);
        return errorId;
    }

    /**
     * Starts the get status operation.
     */
    private void getStatus(final IngenicoGetStatusOperationListener listener) {

        // The started callback fires before the status message is sent, so it fires even when the
        // send fails.
        if (listener != null) {
            listener.onGetStatusStarted();
        }

        ArrayList<ParamData> parameters = new ArrayList<>();
        parameters.add(new ParamData(PARAMETER_ID.P11_REQ_GET_CURRENT_FORM_NAME, "01", 0));

        ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M11_STATUS, parameters, null);
        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            if (listener != null) {
                // On success the current form name, display text and status indicator are read
                // from the response and bundled into one response object.
                String formName = RbaOperation.getStringParam(PARAMETER_ID.P11_RES_CURRENT_FORM_NAME);
                String displayText = RbaOperation.getStringParam(PARAMETER_ID.P11_RES_CURRENT_DISPLAY_TEXT);
                String statusIndicatorStr = RbaOperation.getStringParam(PARAMETER_ID.P11_RES_STATUS_INDICATOR);
                IngenicoStatusIndicator statusIndicator = IngenicoStatusIndicator.getStatusIndicatorById(statusIndicatorStr);
                IngenicoGetStatusResponse response = new IngenicoGetStatusResponse(statusIndicator, formName, displayText);
                listener.onGetStatusSuccess(response);
            }
        } else {
            if (listener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                listener.onGetStatusFailure(wrapperError);
            }
        }
    }

    /**
     * Starts the MAC value calculation operation.
     */
    public void startMacValueCalculation(final IngenicoMacValueCalculationRequest request, final IngenicoMacValueCalculationOperationListener listener) {

        // Started is reported before any work, so a listener can receive started and then failure.
        if (listener != null) {
            listener.onMacValueCalculationStarted();
        }

        try {
            // The factory supplies the calculator. An IngenicoRbaWrapperException2 thrown here or
            // during the calculation is caught below, and its wrapped error is reported.
            MacValueCalculator macKeyCalculator = MacKeyCalculatorFactory.INSTANCE.createCalculator();

            final ERROR_ID errorId = macKeyCalculator.calculateMacValue(request, rbaWrapper, COMMERCE_LOG);
            COMMERCE_LOG.debug("[INGENICO] startMacValueCalculation :: {}", errorId);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (listener != null) {
                    // Two checks are needed: the message must be accepted, and the response status
                    // must be SUCCESS. A non-success status is mapped through the MAC calculation
                    // error mapper. The status is only read when a listener exists.
                    String macValueResponseId = RbaOperation.getStringParam(PARAMETER_ID.P80_RES_STATUS);
                    IngenicoMacValueCalculationResponseStatus status = IngenicoMacValueCalculationResponseStatus.getStatusById(macValueResponseId);
                    if (status == IngenicoMacValueCalculationResponseStatus.SUCCESS) {
                        listener.onMacValueCalculationDataAvailable(macKeyCalculator.getResponse());
                    } else {
                        IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertMacValueCalculationErrorToWrapperError(status);
                        listener.onMacValueCalculationFailure(wrapperError);
                    }
                }
            } else {
                if (listener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    listener.onMacValueCalculationFailure(wrapperError);
                }
            }
        } catch (IngenicoRbaWrapperException2 e) {
            if (listener != null) {
                listener.onMacValueCalculationFailure(e.getRbaWrapperError());
            }
        }
    }

    /**
     * Starts the MAC value verification operation.
     */
    public void startMacValueVerification(final IngenicoMacValueVerificationRequest request, final IngenicoMacValueVerificationOperationListener listener) {

        if (listener != null) {
            listener.onMacValueVerificationStarted();
        }

        // A blank original MAC fails at once with OriginalMacValueNotInvalid, after started has
        // already been reported. The request must be non-null.
        if (!StringUtil2.isNotBlank(request.getOriginalMacValue())) {
            if (listener != null) {
                listener.onMacValueVerificationFailure(IngenicoRbaWrapperError.MacSecurityError.OriginalMacValueNotInvalid);
            }
            return;
        }

        try {
            MacValueCalculator macKeyCalculator = MacKeyCalculatorFactory.INSTANCE.createCalculator();
            ERROR_ID errorId = macKeyCalculator.calculateMacValue(request, rbaWrapper, COMMERCE_LOG);
            COMMERCE_LOG.debug("[INGENICO] startMacValueVerification :: {}", errorId);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (listener != null) {
                    String macValueResponseId = RbaOperation.getStringParam(PARAMETER_ID.P80_RES_STATUS);
                    IngenicoMacValueCalculationResponseStatus status = IngenicoMacValueCalculationResponseStatus.getStatusById(macValueResponseId);
                    if (status == IngenicoMacValueCalculationResponseStatus.SUCCESS) {
                        boolean macMatches = false;
                        // The MAC is recomputed from the same request and compared to the original
                        // with exact, case-sensitive string equality. A mismatch is reported as
                        // data with macMatches false, not as a failure.
                        String macValue = RbaOperation.getStringParam(PARAMETER_ID.P80_RES_MAC_VALUE);
                        if (request.getOriginalMacValue().equals(macValue)) {
                            macMatches = true;
                        }
                        IngenicoMacValueVerificationResponse response = new IngenicoMacValueVerificationResponse(macMatches);
                        listener.onMacValueVerificationDataAvailable(response);
                    } else {
                        IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertMacValueCalculationErrorToWrapperError(status);
                        listener.onMacValueVerificationFailure(wrapperError);
                    }
                }
            } else {
                if (listener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    listener.onMacValueVerificationFailure(wrapperError);
                }
            }
        } catch (IngenicoRbaWrapperException2 e) {
            if (listener != null) {
                listener.onMacValueVerificationFailure(e.getRbaWrapperError());
            }
        }
    } //public void startMacValueVerification(final IngenicoMacValueVerificationRequest request, final IngenicoMacValueVerificationOperationListener listener)

    /**
     * Starts the PIN session key initializing operation.
     */
    public void startPinSessionKeyLoad(final IngenicoPinSessionKeyLoadRequest pinSessionKeyLoadRequest, final IngenicoPinSessionKeyLoadOperationListener listener) {

        if (listener != null) {
            listener.onPinSessionKeyLoadStarted();
        }

        // A blank session key fails with InvalidOperationParameters without being sent. The
        // request itself must be non-null.
        if (StringUtil2.isNotBlank(pinSessionKeyLoadRequest.getSessionKey())) {

            ArrayList<ParamData> parameters = new ArrayList<>();
            parameters.add(new ParamData(PARAMETER_ID.P03_REQ_SESSION_KEY, pinSessionKeyLoadRequest.getSessionKey(), 0));

            final ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M03_SET_SESSION_KEY, parameters, null);
            COMMERCE_LOG.debug("[INGENICO] startPinSessionKeyLoad :: {}", errorId);
            if (errorId == ERROR_ID.RESULT_SUCCESS) {
                if (listener != null) {
                    // Any response status other than SUCCESS is reported as LoadFailure, whatever
                    // the specific status id was.
                    String sessionKeyStatusId = RbaOperation.getStringParam(PARAMETER_ID.P03_RES_SESSION_KEY_STATUS);
                    IngenicoPinSessionKeyLoadResponseStatus status = IngenicoPinSessionKeyLoadResponseStatus.getStatusById(sessionKeyStatusId);
                    if (status == IngenicoPinSessionKeyLoadResponseStatus.SUCCESS) {
                        listener.onPinSessionKeyLoadSuccess();
                    } else {
                        listener.onPinSessionKeyLoadFailure(IngenicoRbaWrapperError.PinSecurityError.LoadFailure);
                    }
                }
            } else {
                if (listener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                    listener.onPinSessionKeyLoadFailure(wrapperError);
                }
            }
        } else {
            if (listener != null) {
                listener.onPinSessionKeyLoadFailure(IngenicoRbaWrapperError.GeneralError.InvalidOperationParameters);
            }
        }
    }

    public void startAvsInput(ECLAVSField eclavsField, IngenicoNumericInputOperationListener numericInputOperationListener) {
        // AVS input uses the numeric entry with prompt "215", format "11", length 0 to 10, and the
        // INPUT.K3Z form. The field argument does not change what is sent. Callbacks go straight
        // to the given listener.
        String promptId = "215";
        String formatId = "11";

        startNumericInput(numericInputOperationListener, promptId, formatId, 0, 10, "INPUT.K3Z");
    }

    /**
     * The third argument receives isLanguageSelectionForbidden from startCardRead; when it is
     * true, no form name is returned.
     */
    private String getCardReadFormName(int supportedLanguages, String interfaceOptions, boolean isGratuityEnabled) {

        if (isGratuityEnabled) {
            return null;
        }

        int formCode = 1;
        // With one language or fewer, no language-aware card read form is used, and the default
        // stays as the terminal has it.
        if (supportedLanguages <= 1) {
            return null;
        }

        // Maps the device letters to a form code. "CMS" keeps code 1, "H" gives 0, and mixes that
        // include H give -1. The last two both end as null. For example "CM" gives code 2, which
        // is "E_CLSWIPE.K3Z".
        switch (interfaceOptions) {
            case "C":
                formCode = 5;
                break;
            case "H":
                formCode = 0;
                break;
            case "M":
                formCode = 6;
                break;
            case "S":
                formCode = 7;
                break;
            case "CM":
                formCode = 2;
                break;
            case "CS":
                formCode = 4;
                break;
            case "MS":
                formCode = 3;
                break;
            case "CMS":
                break;
            default:
                formCode = -1;
                break;
        } //switch

        switch (formCode) {
            case 0:
                return null;
            case 1:
                return "E_CELSWIPE.K3Z";
            case 2:
                return "E_CLSWIPE.K3Z";
            case 3:
                return "E_ELSWIPE.K3Z";
            case 4:
                return "E_LCSCOD.K3Z";
            case 5:
                return "E_LCCOD.K3Z";
            case 6:
                return "E_LSWIPE.K3Z";
            case 7:
                return "E_LSCOD.K3Z";
            default:
                return null;
        }
    }

    private String getGratuityFormName(boolean isLanguageSelectionEnabled, boolean isOtherAmountAllowed) {
        // Adds the ".K3Z" file extension to the base name. For example "E_GRAT_Q_B" becomes
        // "E_GRAT_Q_B.K3Z".
        return getGratuityBaseFormName(isLanguageSelectionEnabled, isOtherAmountAllowed) + ".K3Z";
    }

    private String getGratuityBaseFormName(boolean isLanguageSelectionEnabled, boolean isOtherAmountAllowed) {

        // Touch devices always use "E_GRAT_Q", whatever the two flags say. Otherwise the two flags
        // pick one of four names: A for both true, L for language only, O for other amount only,
        // and B for neither.
        if (configurationHelper.isTouchDevice()) {
            return "E_GRAT_Q";
        }

        if (isLanguageSelectionEnabled) {
            return isOtherAmountAllowed ? "E_GRAT_Q_A" : "E_GRAT_Q_L";
        } else {
            return isOtherAmountAllowed ? "E_GRAT_Q_O" : "E_GRAT_Q_B";
        }
    }

    public static synchronized void putCardReaderInReadyToStartMode(final IngenicoRbaWrapper theWrapperInstance) {
        // Synchronized on the class. resetToReadyToStart takes the same class lock again, which
        // Java allows for the thread already holding it. The listener below only logs the outcome.
        theWrapperInstance.enableRefreshStatus();

        IngenicoTerminalSoftResetOperationListener softResetListener = new IngenicoTerminalSoftResetOperationListener() {
            @Override
            public void onTerminalSoftResetFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                COMMERCE_LOG.error("IngenicoOperation::putCardReaderInReadyToStartMode::onTerminalSoftResetFailure() {}", ingenicoRbaWrapperError);
            }

            @Override
            public void onTerminalSoftResetStarted() {
                COMMERCE_LOG.info("IngenicoOperation::putCardReaderInReadyToStartMode::onTerminalSoftResetStarted()");
            }
        };
        resetToReadyToStart(theWrapperInstance, softResetListener);
    }

    public static synchronized void resetToReadyToStart(final IngenicoRbaWrapper theWrapperInstance,
                                                        final IngenicoTerminalSoftResetOperationListener softResetListener) {
        // Refresh status is enabled before the reset sequence starts.
        theWrapperInstance.enableRefreshStatus();

        // The soft reset runs from both offline callbacks, so a line-items reset is sent whether
        // or not the offline command was accepted. Since setTerminalOffline calls the listener
        // right after its send, both steps happen under the class lock.
        IngenicoSetTerminalOfflineOperationListener offlineListener = new IngenicoSetTerminalOfflineOperationListener() {
            @Override
            public void onSetTerminalOfflineFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                COMMERCE_LOG.error("IngenicoOperation::putCardReaderInReadyToStartMode::onSetTerminalOfflineFailure() {}", ingenicoRbaWrapperError);
                softReset(theWrapperInstance, IngenicoSoftResetType.LINE_ITEMS_RESET, softResetListener);
            }

            @Override
            public void onSetTerminalOfflineStarted() {
                COMMERCE_LOG.info("IngenicoOperation::putCardReaderInReadyToStartMode::onSetTerminalOfflineStarted()");
                softReset(theWrapperInstance, IngenicoSoftResetType.LINE_ITEMS_RESET, softResetListener);
            }
        };
        setTerminalOffline(theWrapperInstance, offlineListener);
    }

    public static void clearMessageParameters(MESSAGE_ID messageId) {
        // Both bounds stay -1 for message ids without a case, and the method then does nothing.
        int beginIndex = -1;
        int endIndex = -1;

        switch (messageId) {
            case M04_SET_PAYMENT_TYPE:
                // Each case names the first and last response parameter of the message. Every
                // PARAMETER_ID between the two ordinals, inclusive, is visited, so the range
                // follows the enum's declaration order.
                beginIndex = PARAMETER_ID.P04_RES_FORCE_PAYMENT_TYPE.ordinal();
                endIndex = PARAMETER_ID.P04_RES_AMOUNT.ordinal();
                break;
            case M09_SET_ALLOWED_PAYMENT:
                beginIndex = PARAMETER_ID.P09_RES_CARD_TYPE.ordinal();
                endIndex = PARAMETER_ID.P09_RES_CARD_STATUS.ordinal();
                break;
            case M10_HARD_RESET:
                beginIndex = PARAMETER_ID.P10_RES_DESTINATION.ordinal();
                endIndex = PARAMETER_ID.P10_RES_DESTINATION.ordinal();
                break;
            case M19_BIN_LOOKUP:
                beginIndex = PARAMETER_ID.P19_REQ_ACCOUNT_DATA_ORIGIN.ordinal();
                endIndex = PARAMETER_ID.P19_REQ_TRAILING_PAN_DIGS.ordinal();
                break;
            case M20_SIGNATURE:
                beginIndex = PARAMETER_ID.P20_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P20_RES_DATA.ordinal();
                break;
            case M21_NUMERIC_INPUT:
                beginIndex = PARAMETER_ID.P21_RES_EXIT_TYPE.ordinal();
                endIndex = PARAMETER_ID.P21_RES_INPUT_DATA.ordinal();
                break;
            case M23_CARD_READ:
                beginIndex = PARAMETER_ID.P23_RES_EXIT_TYPE.ordinal();
                endIndex = PARAMETER_ID.P23_RES_CARD_TYPE.ordinal();
                break;
            case M24_FORM_ENTRY:
                beginIndex = PARAMETER_ID.P24_RES_EXIT_TYPE.ordinal();
                endIndex = PARAMETER_ID.P24_RES_BUTTON_STATE.ordinal();
                break;
            case M31_PIN_ENTRY:
                beginIndex = PARAMETER_ID.P31_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P31_RES_PIN_DATA.ordinal();
                break;
            case M33_00_EMV_TRANSACTION_INITIATION:
                beginIndex = PARAMETER_ID.P33_00_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_00_RES_EMVH_PACKET_TYPE.ordinal();
                break;
            case M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE:
                beginIndex = PARAMETER_ID.P33_02_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_02_RES_EMV_TAG.ordinal();
                break;
            case M33_04_EMV_AUTHORIZATION_RESPONSE:
                beginIndex = PARAMETER_ID.P33_04_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_04_RBA_EMVH_PACKET_TYPE.ordinal();
                break;
            case M33_05_EMV_AUTHORIZATION_CONFIRMATION:
                beginIndex = PARAMETER_ID.P33_05_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_05_RES_EMV_TAG.ordinal();
                break;
            case M33_06_EMV_TERMINATE:
                beginIndex = PARAMETER_ID.P33_06_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_06_RES_ERROR_NBR.ordinal();
                break;
            case M33_07_EMV_TERMINAL_CAPABILITIES:
                beginIndex = PARAMETER_ID.P33_07_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_07_RES_EMV_TAG.ordinal();
                break;
            case M33_08_EMV_SET_VARIABLES:
                beginIndex = PARAMETER_ID.P33_08_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_08_RES_EMVH_PACKET_TYPE.ordinal();
                break;
            case M33_09_EMV_SET_DATA:
                beginIndex = PARAMETER_ID.P33_09_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_09_RES_EMVH_PACKET_TYPE.ordinal();
                break;
            case M33_10_EMV_GET_DATA:
                beginIndex = PARAMETER_ID.P33_10_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_10_RES_EMV_TAG.ordinal();
                break;
            case M33_11_EMV_EXTERNAL_AID_SELECT_NOTIFICATION:
                beginIndex = PARAMETER_ID.P33_11_REQ_STATUS.ordinal();
                endIndex = PARAMETER_ID.P33_11_REQ_EMV_TAG.ordinal();
                break;
            case M35_MENU:
                beginIndex = PARAMETER_ID.P35_RES_STATUS.ordinal();
                endIndex = PARAMETER_ID.P35_RES_ID.ordinal();
                break;
            case M50_AUTHORIZATION:
                beginIndex = PARAMETER_ID.P50_RES_PIN_PAD_SERIAL_NUM.ordinal();
                endIndex = PARAMETER_ID.P50_REQ_TOKEN_VALUE.ordinal();
                break;
            case M58_DISCOVER_DEVICES:
                beginIndex = PARAMETER_ID.P58_RES_SERIAL_NUMBER.ordinal();
                endIndex = PARAMETER_ID.P58_RES_IP_ADDRESS.ordinal();
                break;
            case RAW_PINPAD_RESPONSE:
                beginIndex = PARAMETER_ID.RAW_REQUEST_DATA.ordinal();
                endIndex = PARAMETER_ID.RAW_PINPAD_RESPONSE_DATA.ordinal();
                break;
            default:
                break;
        } //switch (messageId)

        if (beginIndex != -1 && endIndex != -1) {
            IngenicoParameterReader parameterHelper = new IngenicoParameterReader();
            PARAMETER_ID values[] = PARAMETER_ID.values();

            // Each parameter in the range is read through IngenicoParameterReader and the value is
            // discarded. Ordinals outside the enum's bounds are skipped.
            for (int param = beginIndex; param <= endIndex; param++) {
                if (param >= 0 && param < values.length) {
                    PARAMETER_ID value = values[param];
                    parameterHelper.getParameter(value);
                } //if
            } //for
        } //if
    }

    public static ByteArrayOutputStream retrieveFile(IngenicoRbaWrapper theWrapper, String fileName) {
        MESSAGE_ID messageId = MESSAGE_ID.M65_RETRIEVE_FILE;
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        // Starting values 0 and -1 differ, so the loop runs at least once. It then stops when the
        // block number reported equals the total number of blocks.
        int totalBlocks = 0;
        int blockNumber = -1;

        while (totalBlocks != blockNumber) {
            ArrayList<ParamData> parameters = new ArrayList<>();

            // The file is requested under "/HOST/". The first request uses record type "1" and
            // every later one "0", chosen by whether a block number has been received yet.
            parameters.add(new ParamData(PARAMETER_ID.P65_REQ_FILE_NAME, "/HOST/" + fileName, (0)));
            parameters.add(new ParamData(PARAMETER_ID.P65_REQ_DATA_TYPE, "0", (0)));
            parameters.add(new ParamData(PARAMETER_ID.P65_REQ_RECORD_TYPE, (blockNumber == -1 ? "1" : "0"), 0));

            ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, messageId, parameters, null);

            if (errorId == ERROR_ID.RESULT_SUCCESS) {

                String result = RbaOperation.getStringParam(PARAMETER_ID.P65_RES_RESULT);
                String data = RbaOperation.getStringParam(PARAMETER_ID.P65_RES_DATA);

                // Both counts are parsed with Integer.parseInt, so non-numeric text throws
                // NumberFormatException. For example with 3 blocks, the loop ends after the
                // response that reports block 3.
                totalBlocks = Integer.parseInt(RbaOperation.getStringParam(PARAMETER_ID.P65_RES_TOTAL_NUMBER_OF_BLOCKS));
                blockNumber = Integer.parseInt(RbaOperation.getStringParam(PARAMETER_ID.P65_RES_BLOCK_NUMBER));
                String crc = RbaOperation.getStringParam(PARAMETER_ID.P65_RES_CRC);
                String dataType = RbaOperation.getStringParam(PARAMETER_ID.P65_RES_DATA_TYPE);
                // Only result "0" appends data, using the platform default charset. Any other
                // result, or a failed send, stops the loop and returns the bytes gathered so far.
                if (result.compareTo("0") == 0) {
                    try {

                        ret.write(data.getBytes());

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A write error prints the stack trace and returns null instead of partial
                        // data.
                        ret = null;
                        break;
                    }
                } else break;//if
            } else break; //if
        } //while
        return ret;
    } //public static ByteArrayOutputStream retrieveFile(IngenicoRbaWrapper theWrapper, String fileName)

    public void sendManualCardEntryData(IngenicoManualCardEntryMode manualCardEntryMode, PanDetails manualCardEntryData) {

        String command;
        // Maps the entry mode to a one-letter command: x for expiry date, y for CVV, z for
        // neither, and w for any other mode.
        switch (manualCardEntryMode) {
            case EXP_DATE_REQUIRED:
                command = "x";
                break;
            case CVV_REQUIRED:
                command = "y";
                break;
            case NONE_REQUIRED:
                command = "z";
                break;
            default:
                command = "w";
                break;
        } //switch

        ArrayList<ParamData> parameters = new ArrayList<>();

        // Counter, PAN length, and leading and trailing digits come from the PAN details, which
        // must be non-null. They are sent on the BIN lookup message, and the send result is
        // ignored.
        parameters.add(new ParamData(PARAMETER_ID.P19_RES_M_VALIDATION_REQUIRED, command, (0)));
        parameters.add(new ParamData(PARAMETER_ID.P19_RES_M_COUNTER, manualCardEntryData.getRequestCounter(), (0)));
        parameters.add(new ParamData(PARAMETER_ID.P19_RES_M_PAN_LENGTH, manualCardEntryData.getPanLength(), (0)));
        parameters.add(new ParamData(PARAMETER_ID.P19_RES_M_LEADING_PAN_DIGS, manualCardEntryData.getLeadingDigits(), (0)));
        parameters.add(new ParamData(PARAMETER_ID.P19_RES_M_TRAILING_PAN_DIGS, manualCardEntryData.getTrailingDigits(), (0)));

        RbaMessageDispatcher.INSTANCE.sendMessage(rbaWrapper, MESSAGE_ID.M19_BIN_LOOKUP, parameters, null);

    } //public void sendManualCardEntryData(IngenicoManualCardEntryMode manualCardEntryMode, PanDetails manualCardEntryData)

} //public class IngenicoOperation
