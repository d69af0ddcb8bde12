package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLExtraChargeConfirmationOption;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMPosAcceptanceDeviceMode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.commerce.datatype.ECLTime;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.roam.CardReaderModes;
import com.fenterio.terminal.roam.RoamRuaWrapper;
import com.fenterio.terminal.roam.RuaCapkData;
import com.fenterio.terminal.roam.RuaCardReadSource;
import com.fenterio.terminal.roam.RuaCardReaderMode;
import com.fenterio.terminal.roam.RuaPaymentType;
import com.fenterio.terminal.roam.RuaSignatureRequestReason;
import com.fenterio.terminal.roam.RuaTransactionFlowSignatureRuleType;
import com.fenterio.terminal.roam.RuaTransactionType;
import com.fenterio.terminal.roam.RuaWrapperException;
import com.fenterio.terminal.roam.RuaWrapperStatus;
import com.fenterio.terminal.roam.connectivity.RuaDevicePairingListener;
import com.fenterio.terminal.roam.dto.RuaAuthorizationResponse;
import com.fenterio.terminal.roam.dto.RuaCardData;
import com.fenterio.terminal.roam.dto.RuaCardReadRequest;
import com.fenterio.terminal.roam.dto.RuaDeviceInformation;
import com.fenterio.terminal.roam.dto.RuaEmvApplicationSelectionResponse;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationConfirmation;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationResponse;
import com.fenterio.terminal.roam.dto.RuaEmvCapkUpdateRequest;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowProperties;
import com.fenterio.terminal.roam.dto.RuaTransactionFlowSignatureRule;
import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.fenterio.terminal.roam.transaction.DefaultTransactionFlow;
import com.fenterio.terminal.roam.transaction.RuaTrackDataFormat;
import com.fenterio.terminal.roam.transaction.RuaTransactionFlowFactory;
import com.fenterio.terminal.roam.transaction.listener.RuaDefaultTransactionFlowListener;
import com.fenterio.terminal.roam.util.RuaTlvData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the last device attributes and the device name. The name starts as the constructor
 * argument and is replaced by the reported name whenever attributes are read. connect and pair
 * pass that name to the wrapper.
 */
class RuaCardReader extends CardReaderImplInterfaceDefaultImplementation {

    private static final Logger slf4jlogger = LoggerFactory.getLogger(RuaCardReader.class);
    /**
     * Every log call in this class goes through this CommerceLogger, which wraps the slf4j logger
     * above.
     */
    private static final CommerceLogger logger = CommerceLogger.getLogger(slf4jlogger);
    /**
     * Key of the tag read from the confirmation TLV and stored on the EMV outcome with
     * setIccFinalTsi.
     */
    private static final String EMV_TSI = "9B";
    /**
     * Key of the tag read from the confirmation TLV and stored on the EMV outcome as issuer script
     * results.
     */
    private static final String EMV_SCRIPT1_RESULTS = "9F5B";

    /**
     * All device I/O goes through this wrapper. Transaction flows come from its factory, so flow
     * callbacks and proxy callbacks both start here.
     */
    private final RoamRuaWrapper rua;
    /**
     * Device calls such as starting a flow, card reads, cancels, key updates, status refreshes and
     * pairing are posted here as runnables, so they run later instead of inside the method that
     * asks for them.
     */
    private final ECLDispatcher dispatcher;

    /**
     * Shared by card-read, cancel, key-update and status requests. Each request adds its own
     * RuaTransactionListener here, and the disconnect adapters also send disconnect errors through
     * it.
     */
    private final RuaProxyOperationsListener ruaProxyOperationsListener;
    /**
     * Fans device-update events out to the listeners that update adds. The wrapper only gets it in
     * initialize.
     */
    private final RuaProxyUpdateListener ruaProxyUpdateListener;
    /**
     * Carries connect, connect-failure and disconnect events to the one-shot listeners from
     * connect and disconnect and to the adapters from addDisconnectListener.
     */
    private final RuaProxyConnectionListener ruaProxyConnectionListener;

    /**
     * Maps each state-machine disconnect listener to the wrapper-level adapter made for it, so
     * removeDisconnectListener can find the same adapter instance. Keys follow the listener's
     * equals and hashCode.
     */
    private final HashMap<CardReaderImplInterface.DisconnectListener, RuaConnectionListener> disconnectListeners;

    /**
     * Null until a connect succeeds or getAttributesForInitializedCardReader gets non-null
     * attributes. getSerialNumber returns null until then.
     */
    private ECLCardReaderAttributes cardReaderAttributes;

    private String name;

    /**
     * Builds the proxies once per instance. Later methods add and remove per-request listeners on
     * these same proxy objects, so the proxies live as long as the reader does.
     */
    public RuaCardReader(final ECLDispatcher dispatcher, final RoamRuaWrapper rua, final String name) {
        this.dispatcher = dispatcher;
        this.name = name;
        this.rua = rua;

        this.ruaProxyOperationsListener = new RuaProxyOperationsListener();
        this.ruaProxyUpdateListener = new RuaProxyUpdateListener();
        this.ruaProxyConnectionListener = new RuaProxyConnectionListener();

        // The connection listener is registered here and again on each connect (a reader released
        // on deselection may be connected again), and removed only in deviceWillBeReleased.
        // The operation and update listeners are set later, in
        // initialize.
        rua.addWrapperConnectionListener(this.ruaProxyConnectionListener);
        // Starts empty. Entries appear only through addDisconnectListener.
        this.disconnectListeners = new HashMap<>();
    }

    @Override
    public void deviceWillBeReleased() {
        // Only the connection proxy is unregistered here. The operation and update proxies set in
        // initialize stay on the wrapper, and the disconnect adapters stay inside the connection
        // proxy but stop hearing events.
        rua.removeWrapperConnectionListener(this.ruaProxyConnectionListener);
    }

    @Override
    public void addDisconnectListener(final CardReaderImplInterface.DisconnectListener listener) {
        // Adding the same listener twice keeps the first adapter, so one disconnect reaches that
        // listener once rather than twice.
        if (this.disconnectListeners.containsKey(listener)) {
            return;
        }

        // The adapter ignores connect and connect-failure events and reacts only to a disconnect.
        final RuaConnectionListener ruaConnectionListener = new RuaConnectionListener() {
            @Override
            public void onDeviceConnect(final ECLCardReaderAttributes cardReaderAttributes) {
            }

            @Override
            public void onDeviceConnectFailure(final ECLCommerceError error) {
            }

            @Override
            public void onDisconnect() {
                // Pending card-read, key, status and cancel listeners fail first with
                // ECLCardReaderDisconnected. The state-machine listener then hears of the
                // disconnect with an unknown reason.
                RuaCardReader.this.ruaProxyOperationsListener.disconnected(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderDisconnected));
                listener.onDisconnect(ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
            }
        };

        logger.info("adding {} to RUA proxy connection listener", ruaConnectionListener);
        this.ruaProxyConnectionListener.addConnectionListener(ruaConnectionListener);
        // The adapter is stored so that removeDisconnectListener can remove exactly this instance
        // from the proxy later.
        this.disconnectListeners.put(listener, ruaConnectionListener);
    }

    @Override
    public ECLDeviceConnectionChangeReason getConnectedReason() {
        // Returns the same reason for every connection. No device state is checked.
        return ECLDeviceConnectionChangeReason.CONNECTED_UNKNOWN;
    }

    @Override
    public boolean supportStatusDuringCardRead() {
        // Returns false for every call, so the reader does not claim to report status while a card
        // read runs.
        return false;
    }

    @Override
    public boolean isConnectionSecured() {
        // Returns true for every call without asking the wrapper.
        return true;
    }

    @Override
    public void removeDisconnectListener(final CardReaderImplInterface.DisconnectListener listener) {
        // For a listener that was never added this lookup gives null, and that null is still
        // passed to the proxy below. The map entry is removed at the end either way.
        final RuaConnectionListener ruaConnectionListener = this.disconnectListeners.get(listener);
        if (this.ruaProxyConnectionListener != null) {
            logger.info("removing {} to RUA proxy connection listener", ruaConnectionListener);
            this.ruaProxyConnectionListener.removeConnectionListener(ruaConnectionListener);
        }

        this.disconnectListeners.remove(listener);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getSerialNumber() {
        // Stays null until attributes have been cached by connect or by
        // getAttributesForInitializedCardReader.
        return this.cardReaderAttributes != null ? this.cardReaderAttributes.getSerialNumber() : null;
    }

    @Override
    public boolean indicatesCannotConnect(final ECCError error) {
        // Only an ECLCommerceError whose code is ECLCardReaderTimeOut counts as unable to connect.
        // Any other code, and any other ECCError type, gives false.
        if (error instanceof ECLCommerceError) {
            return ((ECLCommerceError) error).getCode() == ECLCommerceError.Codes.ECLCardReaderTimeOut;
        }

        return false;
    }

    @Override
    public boolean canUpdateWhileDisconnected() {
        // Returns false for every call, so an update needs a connected device.
        return false;
    }

    @Override
    public ECLCardReaderAttributes getAttributesForInitializedCardReader(final boolean reconnectPinpadIfNeeded,
                                                               final boolean versionInfoOnly) {
        // Queries the wrapper on every call, and both flags are ignored. When the conversion gives
        // null, the cached attributes and the name keep their old values, yet null is still
        // returned to the caller.
        final RuaDeviceInformation ruaDeviceInformation = this.rua.getDeviceInformation();
        final ECLCardReaderAttributes newCardReaderAttributes = RuaDeviceInformationToCardReaderAttributes.convert(ruaDeviceInformation);

        if (newCardReaderAttributes != null) {
            this.cardReaderAttributes = newCardReaderAttributes;
            // Later calls to connect and pair use this device-reported name.
            this.name = newCardReaderAttributes.getName();
        }

        return newCardReaderAttributes;
    }

    @Override
    public boolean isUpToDate() throws ECLCommerceException {
        try {
            return this.rua.isUpToDate();
        } catch (final RuaWrapperException ruaWrapperException) {
            // Only the code of the converted error reaches the ECLCommerceException. Any other
            // detail of the wrapper error is dropped here.
            final ECLCommerceError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperException.getError());

            throw new ECLCommerceException(error.getCode());
        }
    }

    /**
     * The one-shot listener goes into the proxy before rua.connect runs, so a connect result that
     * arrives straight away still finds it. Each of the three outcomes answers the state-machine
     * listener once and then removes the listener, and a disconnect during connect counts as a
     * failure.
     */
    @Override
    public void connect(final StateMachineStateListener listener) {
        logger.info("RuaCardReader: connect");
        this.ruaProxyConnectionListener.addConnectionListener(
                new RuaConnectionListener() {
                    @Override
                    public void onDeviceConnect(final ECLCardReaderAttributes cardReaderAttributes) {
                        // These attributes, taken from the connect event, are what getSerialNumber
                        // reads afterwards.
                        RuaCardReader.this.cardReaderAttributes = cardReaderAttributes;
                        listener.completed();
                        RuaCardReader.this.ruaProxyConnectionListener.removeConnectionListener(this);
                    }

                    @Override
                    public void onDeviceConnectFailure(final ECLCommerceError error) {
                        listener.failed(error);
                        RuaCardReader.this.ruaProxyConnectionListener.removeConnectionListener(this);
                    }

                    @Override
                    public void onDisconnect() {
                        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderDisconnected));
                        RuaCardReader.this.ruaProxyConnectionListener.removeConnectionListener(this);
                    }
                });

        this.rua.addWrapperConnectionListener(this.ruaProxyConnectionListener);
        // Passes the current name, which is the constructor argument or the name from the last
        // attributes read.
        this.rua.connect(this.getName());
    }

    @Override
    public void initialize(final StateMachineStateListener listener) {
        logger.info("RuaCardReader: initialize");

        logger.info("setting RUA operation listener to {}", this.ruaProxyOperationsListener);
        this.rua.setWrapperOperationListener(this.ruaProxyOperationsListener);
        logger.info("setting RUA update listener to {}", this.ruaProxyUpdateListener);
        this.rua.setWrapperUpdateListener(this.ruaProxyUpdateListener);

        listener.completed();
    }

    /**
     * Completion waits for the wrapper's disconnect event. That same event also fires every
     * adapter from addDisconnectListener, which fails pending operation listeners with
     * ECLCardReaderDisconnected.
     */
    @Override
    public void disconnect(final StateMachineStateListener listener) {
        logger.info("RuaCardReader: disconnect");

        this.ruaProxyConnectionListener.addConnectionListener(
                new RuaConnectionListener() {
                    @Override
                    public void onDeviceConnect(final ECLCardReaderAttributes cardReaderAttributes) {
                    }

                    @Override
                    public void onDeviceConnectFailure(final ECLCommerceError error) {
                    }

                    @Override
                    public void onDisconnect() {
                        listener.completed();
                        RuaCardReader.this.ruaProxyConnectionListener.removeConnectionListener(this);
                    }
                });

        // Connect and connect-failure events that arrive while disconnecting are ignored by the
        // listener above.
        this.rua.disconnect();
    }

    /**
     * force is only logged, and doDeviceUpdate is called the same way in both cases. The listener
     * stays in the update proxy through start and reboot events and leaves only on failure or
     * success.
     */
    @Override
    public void update(final CardReaderStateMachine.UpdateListener listener, final boolean force) {
        logger.info("RuaCardReader: update, force = {}", force);

        this.ruaProxyUpdateListener.addUpdateListener(
                new RuaUpdateListener() {
                    @Override
                    public void onDeviceUpdateStarting(final ECLCommerceCardReaderUpdateType ecLCommerceCardReaderUpdateType) {
                        // Only firmware and Fenterio updates report a start. Other update types
                        // start silently.
                        if (ecLCommerceCardReaderUpdateType == ECLCommerceCardReaderUpdateType.FIRMWARE) {
                            listener.progress(ECLTransactionProgress.FIRMWARE_UPDATE_STARTED);
                        } else if (ecLCommerceCardReaderUpdateType == ECLCommerceCardReaderUpdateType.FENTERIO) {
                            listener.progress(ECLTransactionProgress.FENTERIO_UPDATE_STARTED);
                        }
                    }

                    @Override
                    public void onDeviceUpdateRequiresManualReboot() {
                        // A manual-reboot request passes through but keeps the listener
                        // registered, so a later success or failure still reaches it.
                        listener.requiresManualReboot();
                    }

                    @Override
                    public void onDeviceUpdateFailure(final ECLCommerceError ruaWrapperError) {
                        // The state machine sees DEVICE_UPDATE_ABORTED progress before the failure
                        // that ends the operation.
                        listener.progress(ECLTransactionProgress.DEVICE_UPDATE_ABORTED);
                        listener.failed(ruaWrapperError);
                        RuaCardReader.this.ruaProxyUpdateListener.removeUpdateListener(this);
                    }

                    @Override
                    public void onDeviceUpdateSuccess() {
                        // DEVICE_UPDATE_COMPLETED progress is sent before completed, which mirrors
                        // the order used on failure.
                        listener.progress(ECLTransactionProgress.DEVICE_UPDATE_COMPLETED);
                        listener.completed();
                        RuaCardReader.this.ruaProxyUpdateListener.removeUpdateListener(this);
                    }
                });

        this.rua.doDeviceUpdate();
    }

    /**
     * Only exceptions thrown while the transaction is being set up are caught here. Callbacks from
     * the flow and the runnable posted at the end run later, outside this try.
     */
    @Override
    public void startTransaction(
            final CardReader cardReader,
            final StateMachineTransactionStateListener listener,
            final ECLCardReaderTransactionDetails details) {
        try {
            _startTransaction(cardReader, listener, details);
        } catch (Exception e) {
            logger.error("startTrans", e);
            // Any setup exception ends the operation with the general ECLCardReaderError. The
            // original exception is only logged.
            listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderError));
        }
    }

    @Override
    public void handleExtraChargeLookupOutcome(final StateMachineTransactionStateListener listener,
                                               final CardReaderTransaction transaction,
                                               final ECLExtraChargeLookupOutcome binLookupOutcome) {
        // Only logs. The listener gets no callback from this reader for an extra-charge lookup
        // outcome.
        logger.info("RuaCardReader: handleBinLookupOutcome");
    }

    /**
     * Builds the transaction and rejects balance inquiries. It then attaches the listener and the
     * flow, wires the flow listener and fills the flow properties from the details. Only after all
     * that does it post the start, so every callback finds a fully wired transaction.
     */
    private void _startTransaction(
            final CardReader cardReader,
            final StateMachineTransactionStateListener listener,
            final ECLCardReaderTransactionDetails details) {
        logger.info("RuaCardReader: startTransactionOnCardReader");

        final RuaCardReaderTransaction transaction = new RuaCardReaderTransaction(details);

        // A balance inquiry reports a failure and completes at once. No flow is requested and
        // nothing is sent to the device.
        if (details.getType() == ECLTransactionType.BALANCE_INQUIRY) {
            logger.info("RuaCardReader: startTransactionOnCardReader does not support BALANCE_INQUIRY");

            listener.transactionFailed(
                    transaction,
                    new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderTransactionTypeNotSupported));
            listener.completed();

            return;
        }

        // Callbacks read the listener back through getListener. The handle methods that call
        // setListener later change which listener the following callbacks reach.
        transaction.setListener(listener);

        final RuaTransactionFlowFactory transactionFlowFactory = this.rua.getTransactionFlowFactory();
        final DefaultTransactionFlow transactionFlow = transactionFlowFactory.getDefaultTransactionFlow();
        // The flow is kept on the transaction so that the handle, cancel and restart methods act
        // on this same flow.
        transaction.setTransactionFlow(transactionFlow);

        // Each callback first checks cardReader.getActiveTransaction() and drops the event when
        // none is active, so events from a flow whose transaction the state machine has already
        // ended reach no listener.
        transactionFlow.setTransactionFlowListener(
                new RuaDefaultTransactionFlowListener() {
                    @Override
                    public void onStatusUpdate(final RuaWrapperStatus statusUpdate) {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        logger.info("TransactionFlowListener: onStatusUpdate - {}", statusUpdate);

                        // A status with no progress mapping gives null and is dropped. Progress
                        // that the TRANSACTION operation handles itself is left to the state
                        // machine and not forwarded.
                        final ECLTransactionProgress progress = RuaWrapperStatusToTransactionProgress.convert(statusUpdate);

                        if (progress != null) {
                            final boolean isProgressHandledByCommerce = CardReaderStateMachine.CardReaderOperation.TRANSACTION.isProgressHandled(progress);

                            if (!isProgressHandledByCommerce) {
                                final StateMachineTransactionStateListener transactionListener = transaction.getListener();
                                transactionListener.progress(progress);
                            }
                        }
                    }

                    @Override
                    public void onEmvApplicationSelectionRequired(final List<ECLEmvApplication> emvApplications) {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        logger.info("RuaCardReader(TransactionFlowListener): onEmvApplicationSelectionRequired");

                        final StateMachineTransactionStateListener transactionListener = transaction.getListener();
                        // The candidate applications go to the state machine. Its choice comes
                        // back through handleEmvApplicationSelection and its refusal through
                        // handleEmvApplicationSelectionError.
                        transactionListener.needsApplicationSelection(transaction, emvApplications);
                    }

                    @Override
                    public void onEmvAuthRequestDataAvailable(final RuaEmvAuthorizationRequest emvAuthorizationRequest) {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        logger.info("RuaCardReader(TransactionFlowListener): onEmvAuthRequestDataAvailable");

                        // The map holds every tag from the request TLV plus up to three extra
                        // entries, which are added only when their values are non-null. Since it
                        // is a HashMap, an extra entry replaces a card tag that has the same key.
                        HashMap<String, String> tlvData;

                        // Add the tags from RUA
                        final RuaTlvData requestTlv = emvAuthorizationRequest.getTlvData();
                        final Set<String> tags = requestTlv.getEmvTags();
                        tlvData = new HashMap<>(tags.size());
                        for (final String tag : tags) {
                            final String value = requestTlv.getEmvTagValue(tag);
                            logger.debug("RuaCardReader(TransactionFlowListener): onEmvAuthorizationRequest - tag={}, value={}",tag, value);
                            tlvData.put(tag, value);
                        }
                        if (requestTlv.getEncryptionKsn() != null) {
                            tlvData.put("C0", requestTlv.getEncryptionKsn());
                            logger.debug("RuaCardReader(TransactionFlowListener): onEmvAuthorizationRequest - added ksn tag");
                        }
                        if (requestTlv.getTrackAllEncrypted() != null) {
                            tlvData.put("D0", requestTlv.getTrackAllEncrypted());
                            logger.debug("RuaCardReader(TransactionFlowListener): onEmvAuthorizationRequest - added track data tag");
                        }
                        if (requestTlv.getEmvKeyDate() != null) {
                            tlvData.put("40", requestTlv.getEmvKeyDate());
                            logger.debug("RuaCardReader(TransactionFlowListener): onEmvAuthorizationRequest - added EMV key date tag");
                        }

                        final StateMachineTransactionStateListener transactionListener = transaction.getListener();

                        String tlvDataInString;
                        try {
                            // The map is turned into one string for the card data. The map itself
                            // is also handed on alongside it.
                            tlvDataInString = TlvDictionaryTranslator.translateToString(tlvData);
                        } catch (final TlvDictionaryTranslator.TlvJniInitializationException e) {
                            // On a translation failure the listener gets a failure and completed,
                            // and the flow is then ended with GeneralError. No card data is
                            // provided.
                            logger.info("failed to translate tlv data from outcome");
                            transactionListener.transactionFailed(
                                    transaction,
                                    new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderEmvTlvTranslationFailure));
                            transactionListener.completed();

                            transactionFlow.endTransactionWithError(RuaWrapperError.GeneralError.GeneralError);
                            return;
                        }

                        // The read source picks the entry type and the entry mode, and the
                        // reader's contactless support picks the capability. A tapped card on a
                        // dual-interface reader gives EMV_PROXIMITY, EMV_CHIP_PROXIMITY and
                        // EMV_CHIP_DUAL_INTERFACE. An inserted card gives EMV_CONTACT and
                        // EMV_CHIP_WITH_CVV_OR_ICVV.
                        final boolean isContactless = emvAuthorizationRequest.getCardSource() == RuaCardReadSource.CONTACTLESS;
                        final ECLCardEntryType entryType = isContactless ? ECLCardEntryType.EMV_PROXIMITY : ECLCardEntryType.EMV_CONTACT;
                        final ECLPosEntryCapability posEntryCapability =
                                emvAuthorizationRequest.isEmvContactlessSupported() ?
                                        ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE : ECLPosEntryCapability.EMV_CHIP_CONTACT_ONLY;

                        final ECLPosEntryMode posEntryMode =
                                isContactless ? ECLPosEntryMode.EMV_CHIP_PROXIMITY : ECLPosEntryMode.EMV_CHIP_WITH_CVV_OR_ICVV;


                        final ECLEmvCardData cardData = new ECLEmvCardData(
                                null,
                                entryType,
                                posEntryCapability,
                                posEntryMode,
                                tlvDataInString, tlvData);

                        // The extra-charge lookup uses the encrypted combined track and its ksn,
                        // with the type UNKNOWN and confirmation in the POS.
                        final ECLExtraChargeLookupData extraChargeLookupData = new ECLExtraChargeLookupData(
                        ECLExtraChargeLookupData.ExtraChargeLookupDataType.ENCRYPTED_TRACK_DATA,
                        requestTlv.getEncryptionKsn(),
                        requestTlv.getTrackAllEncrypted(),
                        ECLTrackDataFormat.ROAM_EMV,
                        ECLExtraChargeType.UNKNOWN,
                        ECLExtraChargeConfirmationOption.IN_POS);
                        cardData.setExtraChargeLookupData(extraChargeLookupData);
                        cardData.setExtraChargeConfirmationOption(ECLExtraChargeConfirmationOption.IN_POS);
                        logger.debug("onEmvAuthorizationRequest: tlv data = {}", tlvDataInString);

                        cardData.setKsn(requestTlv.getEncryptionKsn());
                        cardData.setEncryptedCombineTrack1Data(requestTlv.getTrackAllEncrypted());

                        cardData.setEmvEntryType(emvAuthorizationRequest.getEmvEntryType());
                        cardData.setTrackDataFormat(ECLTrackDataFormat.ROAM_EMV);
                        // This value stays because it is set last. A format that
                        // convertTrackDataFormat does not list ends up as UNSPECIFIED.
                        cardData.setTrackDataFormat(convertTrackDataFormat(requestTlv.getTrackDataFormat()));
                        // no pin entry
                        cardData.setPinEntryCapability(ECLCardReaderPinEntryCapability.PIN_INCAPABLE);
                        // rua is standalone
                        cardData.setMPosAcceptanceDevice(ECLMPosAcceptanceDeviceMode.MPOS_STANDALONE);
                        // The surcharge bypass flag is read from the wrapper on each card-data
                        // event. Only a true value changes the transaction details.
                        checkBypassCreditSurcharge(transaction, rua.bypassCreditSurcharge());
                        // The state machine now asks the host. Its answer comes back as
                        // handleEmvTransactionOutcome, or as one of the EMV error handlers.
                        transactionListener.providedEMVCardData(transaction, cardData);
                    }

                    @Override
                    public void onEmvAuthConfirmationDataAvailable(final RuaEmvAuthorizationConfirmation authorizationResult) {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        final RuaTlvData tlv = authorizationResult.getTlvData();
                        ECLCardTransactionOutcome outcome = transaction.getOutcome();
                        if (tlv != null) {
                            logger.debug("tlv: {}", tagsToString(tlv));

                            final String tsi = tlv.getEmvTagValue(EMV_TSI);
                            // The card's own decision, worked out from the card source and the
                            // cryptogram information data.
                            ECLTransactionAuthorizationResult emvAuthResult = convertResponseCryptogramInformationData(authorizationResult);
                            if (outcome != null) {
                                if (outcome instanceof ECLEmvCardTransactionOutcome) {
                                    final ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome) outcome;
                                    // Host approved but card not approved. With reversal allowed
                                    // the outcome is reversed with the card's result. Otherwise
                                    // the approval is kept, for example host APPROVED, card
                                    // DECLINED, no reversal gives APPROVED.
                                    if (outcome.isApproved() && emvAuthResult != ECLTransactionAuthorizationResult.APPROVED) {
                                        if (details.isReverseAllowed()) {
                                            emvOutcome.reverse(emvAuthResult);
                                        } else {
                                            // no reversal allowed, so the transaction stays approved
                                            emvAuthResult = ECLTransactionAuthorizationResult.APPROVED;
                                            outcome.updateResult(emvAuthResult);
                                        }
                                    } else if (outcome.isApproved() && ((ECLTransactionAuthorizationResult.APPROVED != emvAuthResult) || (ECLTransactionAuthorizationResult.PARTIALLY_APPROVED != outcome.getAuthorizationResult()))) {
                                        // a partial approval from the host is kept, otherwise the card's result is taken
                                        outcome.updateResult(emvAuthResult);
                                    }

                                    // Both tag values are stored on every EMV outcome that has TLV
                                    // data, whether it was reversed, kept or updated.
                                    emvOutcome.setIccFinalTsi(tsi);
                                    final String scriptResult = tlv.getEmvTagValue(EMV_SCRIPT1_RESULTS);
                                    emvOutcome.setIccIssuerScriptResults(scriptResult);
                                } else {
                                    logger.warn("outcome not for emv");
                                }
                            } else {
                                // With no host outcome stored yet, the card's result alone forms a
                                // new EMV outcome stamped with the current time.
                                outcome = new ECLEmvCardTransactionOutcome(emvAuthResult, new Date(), tsi);
                                transaction.setOutcome(outcome);
                            }
                        } else {
                            // With null TLV the outcome is left untouched and may still be null
                            // when it is forwarded below.
                            logger.warn("NULL tlv data");
                        }

                        final StateMachineTransactionStateListener transactionListener = transaction.getListener();
                        transactionListener.providedAuthorizationConfirmation(transaction, outcome);
                    }

                    @Override
                    public void onSignatureRequired(final RuaSignatureRequestReason signatureRequestReason) {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        logger.info("RuaCardReader(TransactionFlowListener): onSignatureRequired");

                        final StateMachineTransactionStateListener transactionListener = transaction.getListener();
                        final ECLSignatureRequestReason eclSignatureRequestReason;
                        // Only the two device-capture reasons are mapped. Every other reason
                        // becomes UNKNOWN.
                        switch (signatureRequestReason) {
                            case CVM_REQUIRED_DEVICE_CAPTURE_ERROR:
                                eclSignatureRequestReason = ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_ERROR;
                                break;
                            case CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED:
                                eclSignatureRequestReason = ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED;
                                break;
                            default:
                                eclSignatureRequestReason = ECLSignatureRequestReason.UNKNOWN;
                                break;
                        }
                        // The signature request carries whatever outcome is stored at this moment,
                        // which may be null if no host outcome was set.
                        transactionListener.signatureRequired(transaction, transaction.getOutcome(), eclSignatureRequestReason);
                    }

                    @Override
                    public void onEmvTransactionCompleted() {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        final StateMachineTransactionStateListener transactionListener = transaction.getListener();
                        // Reports completion with the stored outcome, then ends the operation.
                        // Both calls happen here in this order.
                        transactionListener.transactionCompleted(transaction, transaction.getOutcome());
                        transactionListener.completed();
                    }

                    @Override
                    public void onEmvTransactionFailed(final RuaWrapperError ruaWrapperError) {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        final ECCError error = RuaWrapperErrorToCommerceError.convert(ruaWrapperError);
                        final ECLCardTransactionOutcome outcome = transaction.getOutcome();
                        final StateMachineTransactionStateListener transactionListener = transaction.getListener();
                        if (outcome != null) {
                            outcome.setError(error);
                            if (outcome instanceof ECLEmvCardTransactionOutcome) {
                                final ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome) outcome;
                                if (ECLTransactionAuthorizationResult.isApproved(outcome.getAuthorizationResult())) {
                                    if (details.isReverseAllowed()) {
                                        emvOutcome.reverse();
                                    } else {
                                        emvOutcome.updateResult(ECLTransactionAuthorizationResult.APPROVED);
                                        outcome.setError(null);
                                    }
                                }
                            }
                            transactionListener.transactionCompleted(transaction, outcome);
                        } else {
                            transactionListener.transactionFailed(transaction, error);
                        }
                        transactionListener.completed();
                    }

                    @Override
                    public void onIgnoredAuthResponse() {
                        // This and the next two ignored-event callbacks only log. The transaction
                        // state does not change.
                        logger.debug("auth response not accepted");
                    }

                    @Override
                    public void onIgnoredEmvTransactionStart() {
                        logger.debug("start txn not accepted");
                    }

                    @Override
                    public void onIgnoredEmvTransactionEnd() {
                        logger.debug("end txn not accepted");
                    }

                    // Handles the magstripe path. The swiped data is converted, typed as DEBIT or
                    // CREDIT from the payment type, marked as dongle-based and checked for
                    // surcharge bypass. It is then handed over, and the host's answer returns
                    // through handleMagStripeTransactionOutcome.
                    @Override
                    public void onAuthRequestDataAvailable(final RuaTransactionFlowAuthorizationRequest authorizationRequest) {
                        if (cardReader.getActiveTransaction() == null) {
                            return;
                        }

                        final RuaCardData cardData = authorizationRequest.getCardData();
                        final ECLMagStripeCardData magStripeCardData = convertRuaToSwipedData(cardData);

                        magStripeCardData.setCardType(convertPaymentType(authorizationRequest.getPaymentType()));

                        // The magstripe path marks MPOS_WITH_DONGLE, while the EMV path above
                        // marks MPOS_STANDALONE.
                        magStripeCardData.setMPosAcceptanceDevice(ECLMPosAcceptanceDeviceMode.MPOS_WITH_DONGLE);

                        final StateMachineTransactionStateListener transactionListener = transaction.getListener();

                        // The converted card data goes to SimulatedCardReader.logObjectAsJSON
                        // before it is handed to the listener.
                        SimulatedCardReader.logObjectAsJSON(magStripeCardData);
                        checkBypassCreditSurcharge(transaction, rua.bypassCreditSurcharge());

                        transactionListener.providedMagStripeCardData(transaction, magStripeCardData);
                    }
                }
        );

        final RuaTransactionFlowProperties transactionFlowProperties = new RuaTransactionFlowProperties();
        // Supported entry types become reader modes. For example SWIPE plus EMV_CONTACT gives MSR
        // and CHIP.
        transactionFlowProperties.setSupportedCardReaderModes(convertCardReaderModes(details));

        // The base amount is the details total. Refund-like types map to REFUND and all others to
        // SALE.
        transactionFlowProperties.setTransactionBaseAmount(details.getTotal());
        transactionFlowProperties.setTransactionType(convertTransactionType(details.getType()));

        // The gratuity settings are only set when gratuity is supported. Otherwise the properties
        // keep whatever defaults they were built with.
        if (details.isGratuitySupported()) {
            transactionFlowProperties.setUseGratuityFlow(true);
            transactionFlowProperties.setGratuityCustomEntryAllowed(details.isGratuityCustomAmountAllowed());
        }

        transactionFlowProperties.setCashbackSupported(details.isCashbackSupported());
        transactionFlowProperties.setCashBackLimit(details.getCashbackLimit());

        // Card types with no wrapper payment type are skipped. An empty allowed list adds nothing
        // to the property's list.
        if (!details.getAllowedCards().isEmpty()) {
            for (final ECLCardType cardType : details.getAllowedCards()) {
                final RuaPaymentType ruaPaymentType = RuaWrapperPaymentTypeToTenderType.convert(cardType);
                if (ruaPaymentType == null) {
                    continue;
                }

                transactionFlowProperties.getAllowedPaymentTypes().add(ruaPaymentType);
            }
        }

        // The non-EMV credit signature rule is added only when the details ask for it. The
        // signature option below is always copied.
        if (details.isNonEmvCreditSignatureRequired()) {
            transactionFlowProperties.addTransactionFlowSignatureRule(
                    new RuaTransactionFlowSignatureRule(RuaTransactionFlowSignatureRuleType.NON_EMV_CREDIT_SIGNATURE_REQUIRED));
        }
        transactionFlowProperties.setSignatureOption(details.getSignatureOption());

        // transactionStarted and the flow start run in one posted runnable, so the listener always
        // hears of the start before the device begins reading.
        dispatcher.postRunnable(() -> {
            transaction.getListener().transactionStarted(transaction);
            transactionFlow.startTransaction(transactionFlowProperties);
        });
    }

    /**
     * Only a true flag changes the details, and it writes "Y". A false flag never clears a value
     * set earlier.
     */
    private void checkBypassCreditSurcharge(RuaCardReaderTransaction transaction, boolean bypassCreditSurcharge) {
        if (bypassCreditSurcharge){

            transaction.getDetails().setBypassCreditSurcharge("Y");
        }
    }

    /**
     * Builds a string of all tags for debug logging. It returns null for null TLV data or when
     * translation throws any exception.
     */
    private String tagsToString(final RuaTlvData tlv) {
        if (tlv == null) return null;
        final Set<String> tags = tlv.getEmvTags();
        final Map<String, String> tempTags = new HashMap<>();
        for (final String tag : tags) {
            tempTags.put(tag, tlv.getEmvTagValue(tag));
        }
        try {
            return TlvDictionaryTranslator.translateToString(tempTags);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Every value other than DEBIT, including null, maps to CREDIT.
     */
    private ECLCardType convertPaymentType(final RuaPaymentType paymentType) {
        if (paymentType == RuaPaymentType.DEBIT) {
            return ECLCardType.DEBIT;
        } else {
            return ECLCardType.CREDIT;
        }
    }

    /**
     * Used for swiped data. A contactless read maps to MSD_PROXIMITY here, while the EMV path sets
     * EMV_PROXIMITY itself. Sources not listed give UNKNOWN.
     */
    private ECLCardEntryType convertSource(final RuaCardReadSource cardReadSource) {
        switch (cardReadSource) {
            case MAGSTRIPE:
                return ECLCardEntryType.SWIPE;
            case CONTACTLESS:
                return ECLCardEntryType.MSD_PROXIMITY;
            case EMV_CONTACT:
                return ECLCardEntryType.EMV_CONTACT;
            case MANUAL_ENTRY:
                return ECLCardEntryType.MANUALLY_ENTERED;
        }
        return ECLCardEntryType.UNKNOWN;
    }

    /**
     * Each supported entry type adds its own mode independently. With none supported, the set
     * passed to CardReaderModes is empty.
     */
    private CardReaderModes convertCardReaderModes(final ECLCardReaderTransactionDetails details) {
        final Set<RuaCardReaderMode> modes = new HashSet<>();

        if (details.doesSupportEntryMode(ECLCardEntryType.SWIPE)) {
            modes.add(RuaCardReaderMode.MSR);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.MSD_PROXIMITY)) {
            modes.add(RuaCardReaderMode.CONTACTLESS);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.EMV_CONTACT)) {
            modes.add(RuaCardReaderMode.CHIP);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.EMV_PROXIMITY)) {
            modes.add(RuaCardReaderMode.CHIP_CONTACTLESS);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.MANUALLY_ENTERED)) {
            modes.add(RuaCardReaderMode.MANUAL_ENTRY);
        }

        return new CardReaderModes(modes);
    }

    // contactless is always approved; otherwise the cryptogram information data decides
    private ECLTransactionAuthorizationResult convertResponseCryptogramInformationData(
            final RuaEmvAuthorizationConfirmation ruaEmvAuthorizationConfirmation) {
        if (ruaEmvAuthorizationConfirmation.getCardSource() == RuaCardReadSource.CONTACTLESS) {
            logger.debug("approved");
            return ECLTransactionAuthorizationResult.APPROVED;
        }
        ECLTransactionAuthorizationResult authorizationResult = ECLTransactionAuthorizationResult.UNKNOWN;
        // The comparison ignores case, so "40" and "40" in lower case both give APPROVED. "00"
        // gives DECLINED, and any other value, including null, stays UNKNOWN.
        final String cryptogramInformationData = ruaEmvAuthorizationConfirmation.getCryptogramInformationData();
        if ("40".equalsIgnoreCase(cryptogramInformationData)) {
            logger.debug("approved");
            authorizationResult = ECLTransactionAuthorizationResult.APPROVED;
        } else if ("00".equalsIgnoreCase(cryptogramInformationData)) {
            logger.debug("declined");
            authorizationResult = ECLTransactionAuthorizationResult.DECLINED;
        }

        return authorizationResult;
    }

    /**
     * Tells the listener about the external failure and completes it first, then ends the flow.
     * The error itself is replaced by GeneralError for the device.
     */
    @Override
    public void handleErrorBeforeInteraction(final StateMachineTransactionStateListener listener,
                                             final CardReaderTransaction cardReader_transaction,
                                             final ECCError error) {
        logger.debug("RuaCardReader: handleErrorBeforeInteraction");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        listener.transactionFailedFromExternal(transaction, error);
        listener.completed();

        transaction.getTransactionFlow().endTransactionWithError(convertToRuaError(error));
    }

    @Override
    public void handleEmvTransactionOutcome(final StateMachineTransactionStateListener listener,
                                            final CardReaderTransaction cardReader_transaction,
                                            final ECLEmvCardTransactionOutcome outcome) {
        logger.info("RuaCardReader: handleEmvTransactionOutcome");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;
        // Storing the listener and the outcome lets onEmvAuthConfirmationDataAvailable reconcile
        // the card's final decision against this host outcome.
        transaction.setListener(listener);
        transaction.setOutcome(outcome);

        // The approval flag comes from the host outcome. The host tags below are added on top of
        // it.
        final RuaEmvAuthorizationResponse response = new RuaEmvAuthorizationResponse(outcome.isApproved());

        // if we have tags to add from the host, add them here
        final Map<String, String> tlvData = EmvCardTransactionOutcomeTLVConversion.toMap(outcome, false);
        // A null map adds no tags, and individual tags with null values are skipped. Every other
        // pair is copied into the response unchanged.
        if (tlvData != null) {
            for (final String key : tlvData.keySet()) {
                final String value = tlvData.get(key);
                if (value != null) {
                    response.putEmvTagValue(key, value);
                    logger.debug("RuaCardReader: handleEmvTransactionOutcome - adding {} tag with {} to response", key, value);
                }
            }
        }

        // The card answers this response with a confirmation, which reaches
        // onEmvAuthConfirmationDataAvailable.
        transaction.getTransactionFlow().sendEmvAuthResponse(response);
    }

    @Override
    public void handleEmvTransactionOutcomeError(final StateMachineTransactionStateListener listener,
                                                 final CardReaderTransaction cardReaderTransaction,
                                                 final ECCError error) {
        logger.debug("RuaCardReader: handleEmvTransactionOutcomeError");

        final RuaCardReaderTransaction ruaCardReaderTransaction = (RuaCardReaderTransaction) cardReaderTransaction;

        // Follows the same order as the other error handlers: the listener fails and completes,
        // and the flow is ended afterwards with GeneralError.
        listener.transactionFailedFromExternal(
                ruaCardReaderTransaction, error);
        listener.completed();

        ruaCardReaderTransaction.getTransactionFlow().endTransactionWithError(convertToRuaError(error));
    }

    @Override
    public void handleEmvTransactionTransportCommunicationError(final StateMachineTransactionStateListener listener,
                                                                final CardReaderTransaction cardReader_transaction,
                                                                final ECCError error) {
        logger.info("RuaCardReader: handleEmvTransactionTransportCommunicationError");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        // Stores an outcome that carries only the transport failure, so the confirmation callback
        // has an outcome to reconcile and report.
        final ECLEmvCardTransactionOutcome emvCardTransactionOutcome =
                new ECLEmvCardTransactionOutcome.Builder().error(
                        new ECLCommerceError(ECLCommerceError.Codes.ECLTransportCommunicationFailure)).build();
        transaction.setOutcome(emvCardTransactionOutcome);
        transaction.setListener(listener);

        // Sends a not-approved response with tag 8A set to "Z3", so the card finishes the
        // transaction without a host approval.
        final RuaEmvAuthorizationResponse response = new RuaEmvAuthorizationResponse(false);
        response.putEmvTagValue("8A", "Z3");
        transaction.getTransactionFlow().sendEmvAuthResponse(response);
    }

    @Override
    public void handleMagStripeTransactionOutcome(final StateMachineTransactionStateListener listener,
                                                  final CardReaderTransaction cardReaderTransaction,
                                                  final ECLCardTransactionOutcome outcome) {
        logger.info("RuaCardReader: handleMagStripeTransactionOutcome");

        //RuaAuthorizationDateTime
        String dateString = null;
        // A null date sends a null date string. Otherwise the date is formatted as a two-digit
        // year, month and day in the US locale.
        final Date date = outcome.getDateTime();
        if (date != null) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
            dateString = simpleDateFormat.format(date);
        }

        //RuaAuthorizationResponseCode
        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReaderTransaction;
        transaction.setOutcome(outcome);

        // When the host response code is null or empty, an approved outcome sends "AA" and any
        // other outcome sends "ND".
        String responseCode = convertCommerceToRuaResult(outcome.getResponseCode());
        if (responseCode.length() == 0) {
            if (outcome.isApproved()) {
                responseCode = "AA";
            } else {
                responseCode = "ND";
            }
        }

        // The auth code comes from the outcome. The device serial number and the transaction
        // number come from the stored transaction.
        final RuaAuthorizationResponse ruaAuthorizationResponse = new RuaAuthorizationResponse(dateString, responseCode, outcome.getAuthCode(), transaction.getDeviceSerialNumber(), transaction.getRuaTransactionNumber());

        transaction.getTransactionFlow().sendAuthResponse(ruaAuthorizationResponse);
    }

    private String convertCommerceToRuaResult(final ECLResponseCode responseCode) {
        String code = responseCode.getCode();
        if (code == null) {
            // Gives the empty string for a null code, which the caller checks for with length 0.
            code = "";
        }
        return code;
    }

    @Override
    public void handleMagStripeTransactionOutcomeError(final StateMachineTransactionStateListener listener,
                                                       final CardReaderTransaction cardReader_transaction,
                                                       final ECCError error) {
        // Like the other error handlers, this reports the external failure and completes before
        // ending the flow with GeneralError.
        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        final StateMachineTransactionStateListener transactionListener = listener;
        transactionListener.transactionFailedFromExternal(transaction, error);
        transactionListener.completed();

        transaction.getTransactionFlow().endTransactionWithError(convertToRuaError(error));
    }

    @Override
    public void handleEmvApplicationSelection(final StateMachineTransactionStateListener listener,
                                              final CardReaderTransaction cardReader_transaction,
                                              final ECLEmvApplication emvApplication) {
        // The chosen application goes back to the same flow that raised
        // onEmvApplicationSelectionRequired. The listener passed in is not used.
        final RuaEmvApplicationSelectionResponse response = new RuaEmvApplicationSelectionResponse(emvApplication);

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;
        transaction.getTransactionFlow().sendEmvApplicationSelectionResponse(response);
    }

    @Override
    public void handleEmvApplicationSelectionError(final StateMachineTransactionStateListener listener,
                                                   final CardReaderTransaction cardReader_transaction,
                                                   final ECCError error) {
        logger.debug("RuaCardReader: handleEmvApplicationSelectionError");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        final StateMachineTransactionStateListener transactionListener = listener;
        // Refusing application selection fails and completes the listener, then ends the flow.
        transactionListener.transactionFailedFromExternal(transaction, error);
        transactionListener.completed();

        transaction.getTransactionFlow().endTransactionWithError(convertToRuaError(error));
    }

    @Override
    public void handlePaymentTypeSelection(final StateMachineTransactionStateListener listener,
                                           final CardReaderTransaction cardReader_transaction,
                                           final ECLPaymentType paymentType) {
        // Only logs. This reader's flow never asks for a payment type, so nothing is sent to the
        // device.
        logger.info("RuaCardReader: handlePaymentTypeSelection - Not Applicable for Implementation");
    }

    @Override
    public void handlePaymentTypeSelectionError(final StateMachineTransactionStateListener listener,
                                                final CardReaderTransaction cardReader_transaction,
                                                final ECCError error) {
        logger.debug("RuaCardReader: handlePaymentTypeSelectionError");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;
        final StateMachineTransactionStateListener transactionListener = listener;
        // Fails and completes the listener, then ends the flow with GeneralError.
        transactionListener.transactionFailedFromExternal(transaction, error);
        transactionListener.completed();

        transaction.getTransactionFlow().endTransactionWithError(convertToRuaError(error));
    }

    @Override
    public void handleAccountTypeSelection(final StateMachineTransactionStateListener listener,
                                           final CardReaderTransaction cardReader_transaction,
                                           final ECLAccountType accountType) {
        // Only logs. No account type is sent to the device.
        logger.info("RuaCardReader: handleAccountTypeSelection - Not Applicable for Implementation");
    }

    @Override
    public void handleAccountTypeSelectionError(final StateMachineTransactionStateListener listener,
                                                final CardReaderTransaction cardReader_transaction,
                                                final ECCError error) {
        logger.debug("RuaCardReader: handleAccountTypeSelectionError");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        final StateMachineTransactionStateListener transactionListener = listener;
        // Fails and completes the listener, then ends the flow with GeneralError.
        transactionListener.transactionFailedFromExternal(transaction, error);
        transactionListener.completed();

        transaction.getTransactionFlow().endTransactionWithError(convertToRuaError(error));
    }

    @Override
    public void cancelTransactionWaitingForStartOnCardReader(final StateMachineTransactionStateListener listener,
                                                             final CardReaderTransaction cardReader_transaction) {
        // Cancelling before the card reader starts reports ECLTransactionCanceled and completes,
        // then ends the flow with GeneralError.
        logger.info("RuaCardReader: cancelTransactionWaitingForStartOnCardReader");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        final StateMachineTransactionStateListener transactionListener = listener;
        transactionListener.transactionFailedFromExternal(transaction, new ECLCommerceError(
                ECLCommerceError.Codes.ECLTransactionCanceled));
        transactionListener.completed();

        transaction.getTransactionFlow().endTransactionWithError(RuaWrapperError.GeneralError.GeneralError);
    }

    @Override
    public void cancelTransactionWaitingOnBinLookupOutcome(final StateMachineTransactionStateListener listener,
                                                           final CardReaderTransaction transaction,
                                                           final boolean cancelWithoutWaitingForResponse) {
    }


    /**
     * When a response is still awaited the method returns without doing anything, and the flow
     * goes on to deliver its own result. Only cancelWithoutWaitingForResponse true ends it here.
     */
    @Override
    public void cancelTransactionWaitingOnEmvOutcome(final StateMachineTransactionStateListener listener,
                                                     final CardReaderTransaction cardReader_transaction,
                                                     final boolean cancelWithoutWaitingForResponse) {
        logger.info("RuaCardReader: cancelTransactionWaitingOnEmvOutcome");

        if (!cancelWithoutWaitingForResponse) {
            return;
        }

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        final StateMachineTransactionStateListener transactionListener = listener;
        transactionListener.transactionFailedFromExternal(transaction, new ECLCommerceError(
                ECLCommerceError.Codes.ECLTransactionCanceled));
        transactionListener.completed();

        transaction.getTransactionFlow().endTransactionWithError(RuaWrapperError.GeneralError.GeneralError);
    }

    @Override
    public void cancelTransactionWaitingOnMagStripeOutcome(final StateMachineTransactionStateListener listener,
                                                           final CardReaderTransaction cardReader_transaction,
                                                           final boolean cancelWithoutWaitingForResponse) {
        // Cancels in every case, whatever the flag says. The listener is failed with
        // ECLTransactionCanceled before the flow is ended.
        logger.info("RuaCardReader: cancelTransactionWaitingOnMagStripeOutcome");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        final StateMachineTransactionStateListener transactionListener = listener;
        transactionListener.transactionFailedFromExternal(transaction, new ECLCommerceError(
                ECLCommerceError.Codes.ECLTransactionCanceled));
        transactionListener.completed();

        transaction.getTransactionFlow().endTransactionWithError(RuaWrapperError.GeneralError.GeneralError);
    }

    @Override
    public boolean canCancelTransactionWaitingOnMagStripeOutcome(final CardReaderTransaction transaction,
                                                                 final boolean cancelWithoutWaitingForResponse) {
        // Returns the flag unchanged, so true only when the caller does not wait for a response.
        return cancelWithoutWaitingForResponse;
    }

    @Override
    public void cancelTransactionAfterEmvAuthorization(final StateMachineTransactionStateListener listener,
                                                       final CardReaderTransaction transaction) {
        logger.info("RuaCardReader: cancel after emv auth");
        // Passing null makes the method below fall back to the outcome stored on the transaction.
        cancelTransactionAfterEmvAuthorizationWithOutcome(listener, transaction, null);
    }

    @Override
    public void cancelTransactionAfterEmvAuthorizationWithOutcome(
            final StateMachineTransactionStateListener listener,
            final CardReaderTransaction cardReader_transaction,
            final ECLTransactionOutcome outcome) {
        logger.info("RuaCardReader: cancel after emv auth with outcome");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;
        // Uses the given outcome, or else the stored one. A canceled signature error is attached
        // while the authorization result stays as it was, and the transaction is then reported
        // completed rather than failed.
        final ECLTransactionOutcome localOutcome = outcome == null ? transaction.getOutcome() : outcome;

        if (localOutcome != null) {
            localOutcome.setSignatureError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
        }

        // The flow is ended before the listener is told, which is the reverse of the error
        // handlers above.
        transaction.getTransactionFlow().endTransactionWithError(RuaWrapperError.GeneralError.GeneralError);
        listener.transactionCompleted(cardReader_transaction, localOutcome);
        listener.completed();
    }

    @Override
    public void cancelEmvApplicationSelection(final StateMachineTransactionStateListener listener,
                                              final CardReaderTransaction cardReader_transaction) {
        logger.info("RuaCardReader: cancelEmvApplicationSelection");

        final RuaCardReaderTransaction transaction = (RuaCardReaderTransaction) cardReader_transaction;

        // The flow is ended first, then the listener hears of the cancel and completes.
        transaction.getTransactionFlow().endTransactionWithError(RuaWrapperError.GeneralError.GeneralError);

        final StateMachineTransactionStateListener transactionListener = listener;
        transactionListener.transactionFailedFromExternal(transaction, new ECLCommerceError(
                ECLCommerceError.Codes.ECLTransactionCanceled));
        transactionListener.completed();
    }

    @Override
    public void cancelRetrieveCardData(final CardReaderStateMachine.RetrieveCardDataStateListener listener) {
        logger.info("RuaCardReader: cancelCardDataRetrieval");

        // Listens on the shared operations proxy. A completed cancel completes the listener and a
        // failed cancel fails it. A card-read failure only removes the listener, and the state
        // machine is not told.
        this.ruaProxyOperationsListener.addTransactionListener(
                new RuaTransactionListener() {
                    @Override
                    public void onCardReadDataAvailable(final RuaCardData ruaCardData) {
                    }

                    @Override
                    public void onStatusUpdate(final RuaWrapperStatus ruaWrapperStatus) {
                    }

                    @Override
                    public void onCardReadFailure(final ECLCommerceError error) {
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onCancelCardReadCompleted() {
                        listener.completed();
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onCancelCardReadFailed(final ECLCommerceError error) {
                        listener.failed(error);
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onError(final ECLCommerceError error) {
                        onCardReadFailure(error);
                    }
                });

        // cancelCardRead is posted, so the listener above is always in place before the wrapper
        // can report anything.
        this.dispatcher.postRunnable(() -> {
            logger.info("RuaCardReader: calling RUA wrapper cancelCardRead");
            this.rua.cancelCardRead();
        });
    }

    @Override
    public void retrieveCardData(final CardReaderStateMachine.RetrieveCardDataStateListener listener, final EnumSet<ECLCardEntryType> cardEntries) {
        // Only swipe is supported. A set without SWIPE fails at once with
        // ECLCardReaderUnsupportedCardEntryType, and no listener is added.
        if (!cardEntries.contains(ECLCardEntryType.SWIPE)) {
            listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedCardEntryType));
            return;
        }

        logger.info("RuaCardReader: retrieveCardDataOnCardReader");
        // Stays registered through status updates. It is removed on card data, on a read failure
        // or error, and on a completed cancel. A failed cancel leaves it in place.
        this.ruaProxyOperationsListener.addTransactionListener(
                new RuaTransactionListener() {
                    @Override
                    public void onCardReadDataAvailable(final RuaCardData ruaCardData) {
                        // Converts the card data with the same converter the transaction flow uses
                        // for swiped data.
                        final ECLMagStripeCardData eclMagStripeCardData = convertRuaToSwipedData(ruaCardData);
                        listener.providedMagStripeCardData(eclMagStripeCardData);
                        listener.completed();
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onStatusUpdate(final RuaWrapperStatus ruaWrapperStatus) {
                        final ECLTransactionProgress progress = RuaWrapperStatusToTransactionProgress.convert(ruaWrapperStatus);
                        // The converted progress is passed on as it is, with no filtering by the
                        // state machine's own progress handling.
                        listener.progress(progress);
                    }

                    @Override
                    public void onCardReadFailure(final ECLCommerceError error) {
                        listener.failed(error);
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onCancelCardReadCompleted() {
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onCancelCardReadFailed(final ECLCommerceError error) {
                    }

                    @Override
                    public void onError(final ECLCommerceError error) {
                        onCardReadFailure(error);
                    }
                });

        // The request enables only the magstripe. SWIPE was checked above, so that branch is
        // always taken.
        this.dispatcher.postRunnable(() -> {
            final RuaCardReadRequest request = new RuaCardReadRequest();

            if (cardEntries.contains(ECLCardEntryType.SWIPE)) {
                request.enableMagstripe(true);
            }

            logger.info("RuaCardReader: calling RUA wrapper startCardRead");
            this.rua.startCardRead(request);
        });
    }

    @Override
    public void retrievePin(final CardReaderStateMachine.RetrievePinStateListener listener, final ECLMagStripeCardData data) {
        // Unsupported: fails at once with ECLCardReaderUnsupportedFeature and sends nothing to the
        // device.
        logger.error("RuaCardReader: retrievePinOnCardReader - Not Supported");
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    @Override
    public void retrieveSignature(final CardReaderStateMachine.RetrieveSignatureStateListener listener) {
        logger.error("RuaCardReader: retrieveSignatureCardReader - Not Supported");
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    private RuaTransactionType convertTransactionType(final ECLTransactionType transactionType) {
        // LINKED_REFUND, STANDALONE_REFUND and MONEY_TRANSFER_OCT become REFUND. Every other type
        // becomes SALE.
        switch (transactionType) {
            case LINKED_REFUND:
            case STANDALONE_REFUND:
            case MONEY_TRANSFER_OCT:
                return RuaTransactionType.REFUND;
            default:
                return RuaTransactionType.SALE;
        }
    }

    @Override
    public void confirmAmount(final CardReaderStateMachine.ConfirmAmountStateListener listener,
                              final ECLMoney amount,
                              final ECLTransactionType transactionType,
                              final boolean resetCardReader) {
        // Unsupported: fails at once without contacting the device.
        logger.error("RuaCardReader: confirmAmountOnCardReader - Not Supported");
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    @Override
    public void showForm(final StateMachineStateListener listener, final ECLCardReaderInterface.Form form) {
        logger.error("RuaCardReader: showFormOnCardReader - Not Supported");
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    @Override
    public void loadSessionKeys(final List<ECLSessionKey> sessionKeys, final CardReaderStateMachine.LoadSessionKeysStateListener listener) {
    }

    @Override
    public void clearSessionKeys() {
    }

    @Override
    public void updateKeys(final CardReaderStateMachine.UpdateKeysStateListener listener, final List<ECLPublicKeyData> keysData, final String emvKeyDate) {
        logger.info("RuaCardReader: updateKeysOnCardReader");

        // Removed on a completed or failed key update. Any general error is treated as a failed
        // key update.
        this.ruaProxyOperationsListener.addTransactionListener(
                new RuaTransactionListener() {
                    @Override
                    public void onEmvCapkUpdateCompleted(final ECLCardReaderKeysResult keysResult) {
                        listener.updatedKeys(keysResult);
                        listener.completed();
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onEmvCapkUpdateFailure(final ECLCommerceError error) {
                        listener.failed(error);
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onError(final ECLCommerceError error) {
                        onEmvCapkUpdateFailure(error);
                    }
                });

        this.dispatcher.postRunnable(() -> {
            final RuaEmvCapkUpdateRequest request = new RuaEmvCapkUpdateRequest();
            final List<RuaCapkData> keys = new ArrayList<>();

            // Each key's fields are copied one by one, in the constructor's order, into a
            // RuaCapkData. An empty list still sends a request with no keys and the given date.
            for (final ECLPublicKeyData key : keysData) {
                final String rId = key.getrId();
                final String hashId = key.getHashId();
                final String cAPublicKeyIndex = key.getcAPublicKeyIndex();
                final String digitalSignatureId = key.getDigitalSignatureId();
                final String cAPublicKey = key.getcAPublicKey();
                final String cAPublicKeyLength = key.getcAPublicKeyLength();
                final String exponent = key.getExponent();
                final String checkSum = key.getCheckSum();
                final RuaCapkData newKey = new RuaCapkData(rId, hashId, cAPublicKeyIndex, digitalSignatureId, cAPublicKey, cAPublicKeyLength, exponent, checkSum);
                keys.add(newKey);
            }
            request.setEmvCapkDate(emvKeyDate);
            request.setKeys(keys);

            this.rua.startEmvCapkUpdate(request);
        });
    }

    @Override
    public void refreshStatus(final CardReaderStateMachine.DeviceStatusStateListener listener) {
        logger.info("RuaCardReader: refreshStatus");

        // Removed on a delivered status or on a failure. A general error counts as a status
        // failure.
        this.ruaProxyOperationsListener.addTransactionListener(
                new RuaTransactionListener() {
                    @Override
                    public void onDeviceStatusCompleted(final CardReaderDeviceStatus cardReaderConnectionStatus) {
                        listener.providedDeviceStatus(cardReaderConnectionStatus);
                        listener.completed();
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onDeviceStatusFailure(final ECLCommerceError error) {
                        listener.failed(error);
                        RuaCardReader.this.ruaProxyOperationsListener.removeTransactionListener(this);
                    }

                    @Override
                    public void onError(final ECLCommerceError error) {
                        onDeviceStatusFailure(error);
                    }
                });

        // The refresh is posted, so the listener is already registered when the status arrives.
        this.dispatcher.postRunnable(rua::refreshStatus);

    }

    @Override
    public ECLLanguageInformation setCurrentLanguage(final ECLLanguageInformation ecLLanguageInformation) {
        // Returns the input unchanged, and the device language is not touched.
        return ecLLanguageInformation;
    }

    @Override
    public ECLLanguageInformation resetCurrentLanguage() {
        // Returns an UNSET language and country pair without calling the device.
        return new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET);
    }

    @Override
    public void currentLanguageNotNeededAnymore() {
        return;
    }

    @Override
    public void calculateMacValue(
            ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isDataPreEncoded, CardReaderStateMachine.CalculateMacValueStateListener listener) {
    }

    @Override
    public void validateMacValue(
            ECLMacValueData.MacType macType,
            ECCSensitiveData macData,
            boolean isDataPreEncoded,
            ECCSensitiveData originalMacValue,
            CardReaderStateMachine.ValidateMacValueStateListener listener) {
    }

    @Override
    public void setDailyRebootTime(final ECLTime rebootTime, final StateMachineStateListener listener) {
        logger.error("RuaCardReader: setDailyRebootTime - Not Supported");
        // Fails with a code specific to daily reboot time, not the general unsupported-feature
        // code.
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderDailyRebootTimeNotSupportedForDevice));
    }

    @Override
    public ECLTime getDailyRebootTime() {
        logger.error("RuaCardReader: getDailyRebootTime - Not Supported");
        // Returns null for every call, since no reboot time is available.
        return null;
    }

    @Override
    public void reset(final StateMachineStateListener listener) {
        logger.error("RuaCardReader: reset - Not Supported");
        // Reset and reboot both fail at once with ECLCardReaderUnsupportedFeature.
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    @Override
    public void reboot(final StateMachineStateListener listener) {
        logger.error("RuaCardReader: reboot - Not Supported");
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    private RuaWrapperError convertToRuaError(final ECCError error) {
        // Maps every error, whatever its code, to GeneralError, so the device always ends flows
        // with the same error.
        return RuaWrapperError.GeneralError.GeneralError;
    }

    @Override
    public boolean isCapableOfPairing() {
        // Queries the device on every call. As a side effect this refreshes the cached attributes
        // and name, and null attributes give false.
        final ECLCardReaderAttributes cardReaderAttributes = this.getAttributesForInitializedCardReader(true, false);
        return cardReaderAttributes != null && cardReaderAttributes.isCapableOfPairing();
    }

    @Override
    public void pair(final StateMachineStateListener listener) {
        // A null listener makes this a no-op, so no pairing is started.
        if (listener == null) {
            return;
        }

        // The name is read when the runnable runs, so a name refreshed in between is the one used.
        // Started, succeeded and failed each pass straight to the listener.
        this.dispatcher.postRunnable(() -> this.rua.pair(this.name, new RuaDevicePairingListener() {
            @Override
            public void devicePairingStarted() {
                listener.started();
            }

            @Override
            public void devicePairingSucceeded() {
                listener.completed();
            }

            @Override
            public void devicePairingFailed(final RuaWrapperError error) {
                listener.failed(RuaWrapperErrorToCommerceError.convert(error));
            }
        }));
    }

    private ECLTrackDataFormat convertTrackDataFormat(final RuaTrackDataFormat trackDataFormat) {
        // EMV, MSD and MSD_CONTACTLESS get their own formats. Any other value gives UNSPECIFIED.
        switch (trackDataFormat) {
            case EMV:
                return ECLTrackDataFormat.ROAM_EMV;
            case MSD:
                return ECLTrackDataFormat.ROAM_MSD;
            case MSD_CONTACTLESS:
                return ECLTrackDataFormat.ROAM_MSD_CONTACTLESS;
            default:
                return ECLTrackDataFormat.UNSPECIFIED;
        }
    }

    @Override
    public void setIsProduction(final boolean isProduction) {
        // Passes the flag straight to the wrapper, and no state is kept here.
        this.rua.setIsProduction(isProduction);
    }

    /**
     * Returns null for null input. Otherwise it fills magstripe card data with names, expiry,
     * codes, encrypted tracks, ksn and extra-charge data, and marks it unable to take a PIN.
     */
    private ECLMagStripeCardData convertRuaToSwipedData(final RuaCardData ruaCardData) {
        if (ruaCardData == null) {
            return null;
        }

        ECLPosEntryMode posEntryMode;
        // A swipe becomes EMV_CHIP_MSR_FALLBACK when the read was a fallback, and SWIPED
        // otherwise. Contactless becomes MSD_PROXIMITY and contact becomes
        // EMV_CHIP_WITH_CVV_OR_ICVV. Any other source, such as manual entry, leaves the mode null
        // while the entry type is still set.
        switch (ruaCardData.getCardReadSource()) {
            case MAGSTRIPE:
                posEntryMode = ruaCardData.isFallback()
                        ? ECLPosEntryMode.EMV_CHIP_MSR_FALLBACK : ECLPosEntryMode.SWIPED;
                break;
            case CONTACTLESS:
                posEntryMode = ECLPosEntryMode.MSD_PROXIMITY;
                break;
            case EMV_CONTACT:
                posEntryMode = ECLPosEntryMode.EMV_CHIP_WITH_CVV_OR_ICVV;
                break;
            default:
                posEntryMode = null;
        }
        final ECLPosEntryCapability posEntryCapability =
                ruaCardData.isEmvContactlessSupported() ?
                        ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE : ECLPosEntryCapability.EMV_CHIP_CONTACT_ONLY;

        final ECLMagStripeCardData cardData = new ECLMagStripeCardData(
                convertSource(ruaCardData.getCardReadSource()),
                posEntryCapability,
                posEntryMode,
                ECLTriState.YES);

        cardData.setLastName(ruaCardData.getCardholderLastName());
        cardData.setFirstName(ruaCardData.getCardholderFirstName());
        // A null expiry is not written, so the card data keeps whatever its constructor set.
        if (ruaCardData.getExpirationDate() != null) {
            cardData.setExpirationDate(ruaCardData.getExpirationDate());
        }
        cardData.setExtraChargeConfirmationOption(ECLExtraChargeConfirmationOption.IN_POS);

        // Built the same way as on the EMV path, including the ROAM_EMV format, even though this
        // is swiped data.
        final ECLExtraChargeLookupData extraChargeLookupData = new ECLExtraChargeLookupData(
                ECLExtraChargeLookupData.ExtraChargeLookupDataType.ENCRYPTED_TRACK_DATA,
                ruaCardData.getEncryptionKsn(),
                ruaCardData.getTrackAllEncrypted(),
                ECLTrackDataFormat.ROAM_EMV,
                ECLExtraChargeType.UNKNOWN,
                ECLExtraChargeConfirmationOption.IN_POS);
        cardData.setExtraChargeLookupData(extraChargeLookupData);
        cardData.setFormatCode(ruaCardData.getFormatCode());
        cardData.setServiceCode(ruaCardData.getServiceCode());

        cardData.setFallback(ruaCardData.isFallback());
        cardData.setCardEncryptionFormat(ruaCardData.getCardEncryptionFormat());
        cardData.setTrackDataFormat(convertTrackDataFormat(ruaCardData.getTrackDataFormat()));
        // The value from getPan is stored as the masked PAN.
        cardData.setMaskedPan(ruaCardData.getPan());

        // populate encrypted track 1 and 2 data
        cardData.setEncryptedTrack1Data(ruaCardData.getTrack1encrypted());
        cardData.setEncryptedTrack2Data(ruaCardData.getTrack2encrypted());
        cardData.setEncryptedCombineTrack1Data(ruaCardData.getTrackAllEncrypted());
        cardData.setKsn(ruaCardData.getEncryptionKsn());

        // no pin entry
        cardData.setPinEntryCapability(ECLCardReaderPinEntryCapability.PIN_INCAPABLE);

        return cardData;
    }

    @Override
    public void restartCardRead(final ECLCardReaderInterface.RestartCardReadReason restartCardReadReason,
                                final StateMachineTransactionStateListener listener,
                                final CardReaderTransaction transaction) {
        // The reason and the listener are not used. The flow restarts its card read with
        // GeneralError, and later events still reach the listener stored on the transaction.
        logger.info("RuaCardReader: restartCardRead");

        final RuaCardReaderTransaction ruaCardReaderTransaction = (RuaCardReaderTransaction) transaction;
        ruaCardReaderTransaction.getTransactionFlow().restartCardRead(RuaWrapperError.GeneralError.GeneralError);
    }
}
