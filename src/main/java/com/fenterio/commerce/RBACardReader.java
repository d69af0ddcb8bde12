/*
 * Adapts an Ingenico RBA wrapper to the commerce card reader interface. For each device operation,
 * a one-shot listener is registered on the shared operations, connection or update proxy, and then
 * the wrapper is asked to act, mostly from a runnable posted to the dispatcher. The listener
 * passes the wrapper's answer to the state machine listener and then unregisters itself.
 * Transactions run through a DefaultTransactionFlow whose callbacks turn Ingenico card, EMV,
 * signature and selection data into commerce types for the transaction's listener, and the handle
 * and cancel methods send answers back into that flow or end it with an error. For Canadian
 * Interac EMV, a MAC is calculated over the authorization request and validated over the host
 * outcome before either goes further, while fields shared across callbacks hold the reader
 * attributes, connect reason, last transaction listener and a pending cancel decision.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLEncryptionScheme;
import com.fenterio.commerce.datatype.ECLExtraChargeConfirmationOption;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLInetAddress;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLLanguageUtils;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.commerce.datatype.ECLPosEntryModeUtil;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTerminalCardholderInputMode;
import com.fenterio.commerce.datatype.ECLTime;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.CardReaderModes;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoCardData;
import com.fenterio.terminal.ingenico.IngenicoCardReaderMode;
import com.fenterio.terminal.ingenico.IngenicoCardSource;
import com.fenterio.terminal.ingenico.IngenicoConfirmationResponseCode;
import com.fenterio.terminal.ingenico.IngenicoNonEmvTag;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoPinData;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoPublicKeyData;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoRestartCardReadReason;
import com.fenterio.terminal.ingenico.IngenicoSignatureCaptureDataFormat;
import com.fenterio.terminal.ingenico.IngenicoSignatureRequestReason;
import com.fenterio.terminal.ingenico.IngenicoTransactionFlowSignatureRuleType;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.PinEncryptionMethod;
import com.fenterio.terminal.ingenico.connectivity.InetConnectivitySettings;
import com.fenterio.terminal.ingenico.dto.IngenicoAmountVerificationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtAccountTypeSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtPaymentTypeSelectionResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoKeysUpdateRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoPinEntryRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSessionKeysLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowAuthorizationRequestBase;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowProperties;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowSignatureRule;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.transaction.DefaultTransactionFlow;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.util.HexDataUtil;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

import nornelin.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Container for an Ingenico card reader with abstraction for wrapper calls using RBA operations
 */
class RBACardReader  extends CardReaderImplInterfaceDefaultImplementation
{
    private static final Logger logger = LoggerFactory.getLogger(RBACardReader.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
    /**
     * Shared Base64 codec taken from the commerce factories. Only buildEncodedMacData uses it, to
     * encode the MAC input before it is sent for calculation.
     */
    private static final Base64 base64 = ECLCommerce.commerceFactories.getBase64();
    /**
     * Tag id of the non-EMV confirmation response code. toAuthorizationResult reads this tag's hex
     * value from the confirmation TLV, decodes it to text and maps it to an authorization result.
     */
    private static final String confirmationResponseCodeTag = IngenicoNonEmvTag.CONFIRMATION_RESPONSE_CODE.getTagId();
    /**
     * UTF-8 is used for hex-to-text decoding, for the MAC input bytes and for the MAC comparison,
     * so that both sides of a comparison are encoded the same way.
     */
    private static final Charset utf8Charset = StandardCharsets.UTF_8;
    /**
     * EMV tag read from the authorization confirmation and stored on the EMV outcome as its final
     * TSI.
     */
    private static final String tsiTag = "9B";
    /**
     * EMV tag whose value is copied into the EMV outcome's issuer script results after the
     * authorization confirmation arrives.
     */
    private static final String iccIssuerScriptResultsTag = "9F5B";
    /**
     * Reboot time sent when setDailyRebootTime receives null. It is formatted as the four digits
     * 0400.
     */
    private static final ECLTime defaultRebootTime = new ECLTime(4,0);

    /**
     * Last attributes delivered by a device connect callback or by a full
     * getAttributesForInitializedCardReader call. The field stays null until one of those runs.
     * getSerialNumber tolerates null, but retrieveSignature reads a capability from it directly.
     */
    private ECLCardReaderAttributes cardReaderAttributes;
    /**
     * Last transaction listener that onStatusUpdate saw with an active transaction. Status updates
     * that arrive when the card reader has no active transaction are sent here, so they still
     * reach the most recent transaction's listener.
     */
    private StateMachineTransactionStateListener transactionListener;
    /**
     * Reason from the latest device connect callback. It is volatile because connection callbacks
     * write it and getConnectedReason reads it, possibly on different threads.
     */
    private volatile ECLDeviceConnectionChangeReason connectedReason = null;

    private final ECLDispatcher dispatcher;
    private final IngenicoRbaWrapper rbaWrapper;
    private final String readerName;
    private final RBACommerceUtil commerceUtil;
    private final RBAProxyOperationsListener operationsListener;
    private final RBAProxyConnectionListener connectionListener;
    private final RBAProxyUpdateListener updateListener;
    /**
     * Maps each caller's DisconnectListener to the adapter registered for it on the proxy
     * connection listener. This lets removeDisconnectListener unregister the same adapter, and it
     * lets a second add of the same listener be detected and ignored.
     */
    private final HashMap<CardReaderImplInterface.DisconnectListener, RBAConnectionListener> connectionListenerAdapters;
    /**
     * Cancel decision cached by canCancelTransactionWaitingOnMagStripeOutcome and used by
     * cancelWaitingTransaction. cancelWaitingTransaction resets it to null after every cancel,
     * whatever the decision was.
     */
    private DefaultTransactionFlow.CancelAction cancelAction;

    /**
     * Stores the collaborators and creates its own operations and update proxies; the connection
     * proxy comes from the caller. With a null wrapper no listener is attached here, though
     * initialize attaches both again, and most other methods dereference rbaWrapper without a null
     * check.
     */
    RBACardReader(ECLDispatcher dispatcher, IngenicoRbaWrapper rbaWrapper, String name, RBAProxyConnectionListener rbaProxyConnectionListener)
    {
        this.dispatcher = dispatcher;
        this.rbaWrapper = rbaWrapper;
        this.readerName = name;
        this.commerceUtil = new RBACommerceUtil();
        this.operationsListener = new RBAProxyOperationsListener();
        this.connectionListener = rbaProxyConnectionListener;
        this.updateListener = new RBAProxyUpdateListener();
        this.connectionListenerAdapters = new HashMap<>();
        cancelAction = null;

        if (rbaWrapper != null) {
            commerceLogger.info("setting RBA operation listener to {}", this.operationsListener);
            rbaWrapper.setWrapperOperationListener(this.operationsListener);
            commerceLogger.info("setting RBA update listener to {}", this.updateListener);
            rbaWrapper.setWrapperUpdateListener(this.updateListener);
        }
    }

    @Override
    public void deviceWillBeReleased() {

    }

    @Override
    public boolean isConnectionSecured() {
        ConnectivitySettings currentConnection = rbaWrapper.getCurrentConnectivitySettings();
        // Only internet connections are checked, and they count as secured when the address uses
        // the TLS 1.2 encryption scheme. Any other settings type returns true, and so does null
        // settings, because instanceof is false for null.
        if (currentConnection instanceof InetConnectivitySettings) {
            ECLInetAddress inetAddress = ((InetConnectivitySettings) currentConnection).getInetAddress();
            return (inetAddress.encryptionScheme == ECLEncryptionScheme.TLS_12);
        }
        return true;
    }

    @Override
    public void addDisconnectListener(CardReaderImplInterface.DisconnectListener listener) {
        // A second add of the same listener is a no-op, so one disconnect produces one
        // notification per distinct listener.
        if (connectionListenerAdapters.containsKey(listener)){
            return;
        }
        // The adapter hides the connection type from the caller. On disconnect it first reports a
        // card reader disconnected error to the operations proxy, and only then forwards the
        // reason to the caller's listener.
        RBAConnectionListenerAdapter rbaConnectionListener = new RBAConnectionListenerAdapter() {
            @Override
            public void onReconnectingDevice(ECLConnectionType connectionType) {
                listener.onReconnectingDevice();
            }
            @Override
            public void onDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason reason) {
                operationsListener.notifyDisconnected(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderDisconnected));
                listener.onDisconnect(reason);
            }
        };
        commerceLogger.info("adding {} to RBA proxy connection listener", rbaConnectionListener);
        connectionListener.addConnectionListener(rbaConnectionListener);
        connectionListenerAdapters.put(listener, rbaConnectionListener);
    }

    @Override
    public ECLDeviceConnectionChangeReason getConnectedReason() {
        return connectedReason;
    }

    @Override
    public boolean supportStatusDuringCardRead() {
        return true;
    }

    @Override
    public void removeDisconnectListener(CardReaderImplInterface.DisconnectListener listener) {
        // Looks up the adapter created by addDisconnectListener. The map entry is removed
        // afterwards whatever the lookup found.
        RBAConnectionListener rbaConnectionListener = connectionListenerAdapters.get(listener);
        if (connectionListener != null) {
            commerceLogger.info("removing {} to RBA proxy connection listener", rbaConnectionListener);
            connectionListener.removeConnectionListener(rbaConnectionListener);
        }
        connectionListenerAdapters.remove(listener);
    }

    @Override
    public String getName() {
        return readerName;
    }

    @Override
    public String getSerialNumber() {
        // Null until attributes have come from a connect callback or from a full attribute
        // retrieval.
        return cardReaderAttributes != null ? cardReaderAttributes.getSerialNumber() : null;
    }

    @Override
    public boolean indicatesCannotConnect(ECCError error) {
        return false;
    }

    @Override
    public boolean canUpdateWhileDisconnected() {
        return false;
    }

    @Override
    public ECLCardReaderAttributes getAttributesForInitializedCardReader(boolean reconnectCardReaderIfNeeded, boolean versionInfoOnly) {
        commerceLogger.info("RBACardReader: getAttributesForInitializedCardReader: versionInfoOnly? " + versionInfoOnly);
        // Blocks the calling thread while a helper thread queries the device, for at most the
        // task's twenty-second timeout. The information returned is whatever the helper had stored
        // when the wait ended.
        IngenicoDeviceInformation ingenicoDeviceInformation = new RBACardReader.RetrieveIngenicoDeviceTask(rbaWrapper).retrieveDeviceInformation(reconnectCardReaderIfNeeded, versionInfoOnly);
        ECLCardReaderAttributes newCardReaderAttributes = RBADeviceInformationToCardReaderAttributes.convert(ingenicoDeviceInformation);
        // A version-only query is not cached: only a full query replaces cardReaderAttributes. In
        // both cases the converted attributes are returned to the caller.
        if (newCardReaderAttributes != null && !versionInfoOnly) {
            cardReaderAttributes = newCardReaderAttributes;
        }
        return newCardReaderAttributes;
    }

    @Override
    public boolean isUpToDate() throws ECLCommerceException {
        try {
            return rbaWrapper.isUpToDate();
        }
        catch (IngenicoRbaWrapperException ingenicoRbaWrapperException) {
            // Only the code of the converted commerce error carries over into the thrown
            // exception.
            ECLCommerceError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperException.getError());
            throw new ECLCommerceException(error.getCode());
        }
    }

    @Override
    public void connect(final StateMachineStateListener listener) {
        commerceLogger.info("RBACardReader: connect");

        // When the wrapper already reports a connection, the listener completes at once. In that
        // case cardReaderAttributes and connectedReason are not refreshed.
        if (rbaWrapper.isDeviceConnected()) {
            listener.completed();
            return;
        }
        // The one-shot adapter is registered before rbaWrapper.connect starts, so callbacks raised
        // during the connect attempt are seen. Each terminal callback (connect, connect failure or
        // disconnect) notifies the listener once and unregisters the adapter. A reconnect attempt
        // only reports PIN pad reconnect progress and keeps the adapter waiting.
        connectionListener.addConnectionListener(new RBAConnectionListenerAdapter() {
            @Override
            public void onReconnectingDevice(ECLConnectionType connectionType) {
                listener.progress(ECLTransactionProgress.PIN_PAD_RECONNECT);
            }
            @Override
            public void onDeviceConnect(ECLCardReaderAttributes readerAttributes,
                                        ConnectivitySettings deviceConnectionSetting, ECLDeviceConnectionChangeReason reason) {
                // Caches the attributes and reason that the wrapper delivered, so getSerialNumber,
                // retrieveSignature and getConnectedReason reflect this connection.
                RBACardReader.this.cardReaderAttributes = readerAttributes;
                connectedReason = reason;
                listener.completed();
                connectionListener.removeConnectionListener(this);
            }

            @Override
            public void onDeviceConnectFailure(ECLCommerceError error) {
                listener.failed(error);
                connectionListener.removeConnectionListener(this);
            }

            @Override
            public void onDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason reason) {
                // A disconnect before a connect callback fails the connect with a card reader
                // disconnected error, whether or not the wrapper will reconnect.
                listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderDisconnected));
                connectionListener.removeConnectionListener(this);
            }
        });
        rbaWrapper.connect(readerName);
    }

    @Override
    public void initialize(final StateMachineStateListener listener) {

        commerceLogger.info("RBACardReader: initialize");
        commerceLogger.info("setting RBA operation listener to {}", operationsListener);
        // Reattaches the operations and update proxies to the wrapper. This covers a wrapper that
        // was null at construction or that has had other listeners set since.
        rbaWrapper.setWrapperOperationListener(operationsListener);
        commerceLogger.info("setting RBA update listener to {}", updateListener);
        rbaWrapper.setWrapperUpdateListener(updateListener);

        // Scheduled notifications and their connection listener are set up before the listener
        // completes. Completion here does not wait for any device event.
        startScheduledNotifications(listener);

        listener.completed();
    }

    /**
     * Starts the wrapper's periodic notifications and registers a long-lived connection adapter.
     * Unlike the adapter in connect, it stays registered across reconnects: on each device connect
     * it refreshes the attributes and reason and calls listener.completed() again. The same state
     * listener can therefore be completed more than once.
     */
    private void startScheduledNotifications(final StateMachineStateListener listener){
        commerceLogger.info("starting scheduled notifications in wrapper");
        rbaWrapper.startScheduledNotificationsForInitializedCardReader();
        commerceLogger.info("setting RBA connection listener to {}", connectionListener);
        connectionListener.addConnectionListener(new RBAConnectionListenerAdapter() {
            @Override
            public void onDeviceConnect(ECLCardReaderAttributes readerAttributes,
                                        ConnectivitySettings deviceConnectionSetting, ECLDeviceConnectionChangeReason reason) {
                RBACardReader.this.cardReaderAttributes = readerAttributes;
                connectedReason = reason;
                listener.completed();
            }

            @Override
            public void onDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason reason) {
                // The adapter unregisters only when the disconnect will not be followed by a
                // reconnect. A reconnecting disconnect keeps it, so the next connect refreshes the
                // cached attributes again.
                if (!willReconnect) {
                    connectionListener.removeConnectionListener(this);
                }
            }
        });
    }

    @Override
    public void disconnect(final StateMachineStateListener listener) {

        commerceLogger.info("RBACardReader: disconnect");
        // The adapter completes the listener on the first real disconnect and then unregisters. A
        // disconnect for an update leaves it registered and waiting.
        connectionListener.addConnectionListener(new RBAConnectionListenerAdapter() {
            @Override
            public void onDisconnect(boolean willReconnect, ECLDeviceConnectionChangeReason reason) {
                listener.completed();
                connectionListener.removeConnectionListener(this);
            }
            @Override
            public void onDisconnectForUpdate() {
                // disconnects for an update are ignored here
            }
        });
        rbaWrapper.disconnect();
    }

    @Override
    public void update(final CardReaderStateMachine.UpdateListener listener, boolean force) {

        commerceLogger.info("RBACardReader: update, force = {}", force);
        // The update adapter turns reboot and start notifications into progress events. It stays
        // registered until the wrapper reports success or failure, and each of those ends the
        // operation once and unregisters it.
        updateListener.addUpdateListener(new RBAUpdateListener() {
            @Override
            public void onDeviceRebootAfterFenterioUpdate() {
                listener.progress(ECLTransactionProgress.FENTERIO_UPDATE_REBOOT);
            }
            @Override
            public void onDeviceRebootAfterEMVKeyUpdate() {
                listener.progress(ECLTransactionProgress.EMV_KEY_UPDATE_REBOOT);
            }
            @Override
            public void onDeviceRebootAfterFirmwareUpdate() {
                listener.progress(ECLTransactionProgress.FIRMWARE_UPDATE_REBOOT);
            }
            @Override
            public void onDeviceUpdateStarting(ECLCommerceCardReaderUpdateType type) {
                // Update types other than firmware and Fenterio report no start progress.
                if (type == ECLCommerceCardReaderUpdateType.FIRMWARE) {
                    listener.progress(ECLTransactionProgress.FIRMWARE_UPDATE_STARTED);
                }
                else if (type == ECLCommerceCardReaderUpdateType.FENTERIO) {
                    listener.progress(ECLTransactionProgress.FENTERIO_UPDATE_STARTED);
                }
            }
            @Override
            public void onDeviceUpdateFailure(ECLCommerceError ingenicoRbaWrapperError) {
                listener.failed(ingenicoRbaWrapperError);
                updateListener.removeUpdateListener(this);
            }
            @Override
            public void onDeviceUpdateSuccess() {
                listener.completed();
                updateListener.removeUpdateListener(this);
            }
        });
        // The adapter is registered before the update starts, so notifications raised while it
        // starts are seen.
        rbaWrapper.doDeviceUpdate();

    }

    @Override
    public void startTransaction(final CardReader cardReader, final StateMachineTransactionStateListener listener, final ECLCardReaderTransactionDetails details) {
        // An exception while setting up the flow is logged and fails the transaction with a card
        // reader error.
        try {
            startTransactionFlow(cardReader, listener, details);
        }
        catch(Exception e) {
            commerceLogger.error("startTrans", e);
            listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderError));
        }
    }

    @Override
    public void handleExtraChargeLookupOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
        commerceLogger.info("RBACardReader: handleExtraChargeLookupOutcome");

        // The cast requires a transaction built by startTransactionFlow, the only place here that
        // creates an RBACardReaderTransaction and attaches a flow to it. The outcome's type, allow
        // flag, percent, extra charge amount and total are copied into an Ingenico outcome for
        // that flow.
        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction)cardReaderTransaction;
        rbaCardReaderTransaction.getTransactionFlow().handleExtraChargeLookupOutcome(
                new IngenicoExtraChargeLookupOutcome(
                extraChargeLookupOutcome.getExtraChargeType(),
                extraChargeLookupOutcome.isAllowExtraCharge(),
                extraChargeLookupOutcome.getExtraChargePercent(),
                extraChargeLookupOutcome.getExtraChargeAmountValue(),
                extraChargeLookupOutcome.getTotalAmount())
        );
    }

    /**
     * Builds the reader transaction, pushes the server terminal configuration to the wrapper,
     * creates a flow and wires its listener, then fills the flow properties from the details. The
     * flow starts only inside a runnable posted to the dispatcher, so this method returns before
     * any card interaction takes place.
     */
    private void startTransactionFlow(final CardReader cardReader, final StateMachineTransactionStateListener listener, final ECLCardReaderTransactionDetails details)
    {
        commerceLogger.info("RBACardReader: _startTransaction");

        // The transaction holds the details, listener, flow and outcome. The flow callbacks below
        // fetch its listener each time they need it, so a listener replaced later through
        // setListener (as the outcome handlers do) receives the events that follow.
        final RBACardReaderTransaction readerTransaction = new RBACardReaderTransaction(details);
        readerTransaction.setListener(listener);

        // translate terminal configuration to rba and set it on the wrapper
        ECLTerminalConfiguration serverTerminalConfiguration = details.getServerTerminalConfiguration();
        // Without a server configuration, the wrapper keeps whatever terminal configuration it
        // already had. The same language code is passed for both language parameters.
        if (serverTerminalConfiguration != null) {
            rbaWrapper.setTerminalConfiguration(new IngenicoTerminalConfiguration(
                    serverTerminalConfiguration.getLanguage().getLanguageCode(),
                    serverTerminalConfiguration.getLanguage().getLanguageCode(),
                    serverTerminalConfiguration.getCountryCode(),
                    serverTerminalConfiguration.getCurrencyCode(),
                    serverTerminalConfiguration.getDebitNetworkPreferences(),
                    serverTerminalConfiguration.getSurchargePreference(),
                    serverTerminalConfiguration.getServiceFeePreference(),
                    serverTerminalConfiguration.getTerminalCardholderInputMode(),
                    serverTerminalConfiguration.getPinlessDebitPreference()));
        }

        // A new flow is created for each transaction and stored on the transaction, so the handle
        // and cancel methods can reach it later through the cast transaction.
        final DefaultTransactionFlow transactionFlow = rbaWrapper.createDefaultTransactionFlow();
        readerTransaction.setTransactionFlow(transactionFlow);

        transactionFlow.setTransactionFlowListener(new IngenicoDefaultTransactionFlowListener() {

            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                // Statuses that have no commerce progress mapping convert to null and are dropped.
                // With an active transaction, progress that the TRANSACTION operation already
                // handles is not forwarded, and any other progress goes to the reader
                // transaction's listener.
                ECLTransactionProgress progress = RBAWrapperStatusToTransactionProgress.convert(statusUpdate);
                commerceLogger.info("TransactionFlowListener: onStatusUpdate - {}", progress);

                if (cardReader.getActiveTransaction() != null){
                    if (progress != null) {
                        boolean isProgressHandledByCommerce = CardReaderStateMachine.CardReaderOperation.TRANSACTION.isProgressHandled(progress);
                        if (!isProgressHandledByCommerce) {
                            StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                            // The listener is remembered so that statuses arriving after the
                            // transaction is no longer active still have a destination.
                            if (RBACardReader.this.transactionListener != transactionListener) {
                                RBACardReader.this.transactionListener = transactionListener;
                            }
                            RBACardReader.this.transactionListener.progress(progress);
                        }
                    }
                }
                // no active transaction: report to the last known transaction listener
                else if (progress != null && transactionListener != null) {
                    transactionListener.progress(progress);
                }
            }

            @Override
            public void onExtraChargeLookupRequestDataAvailable(IngenicoExtraChargeLookupRequest ingenicoExtraChargeLookupRequest) {
                // This callback does not check for an active transaction. It builds
                // encrypted-track lookup data from the wrapper's KSN, track data and lookup type,
                // with no track format and confirmation on the card reader. The answer is handled
                // by handleExtraChargeLookupOutcome.
                StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                ECLExtraChargeLookupData binLookupData = new ECLExtraChargeLookupData(ECLExtraChargeLookupData.ExtraChargeLookupDataType.ENCRYPTED_TRACK_DATA,
                        ingenicoExtraChargeLookupRequest.ksn,
                        ingenicoExtraChargeLookupRequest.encryptedTrackData,
                        null,
                        ingenicoExtraChargeLookupRequest.extraChargeLookupType,
                        ECLExtraChargeConfirmationOption.CARD_READER);
                transactionListener.providedExtraChargeLookupData(readerTransaction, binLookupData);
            }

            @Override
            public void onEmvExtApplicationSelectionRequired(List<ECLEmvApplication> emvApplications) {
                // Most callbacks from here on first check for an active transaction, so events
                // arriving after the card reader has no transaction are dropped silently. The
                // chosen application is sent back by handleEmvApplicationSelection.
                if (cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onEmvExtApplicationSelectionRequired");

                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                    transactionListener.needsApplicationSelection(readerTransaction, emvApplications);
                }
            }

            @Override
            public void onExtPaymentTypeSelectionRequired(EnumSet<IngenicoPaymentType> paymentTypes) {
                if (cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onExtPaymentTypeSelectionRequired");

                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();

                    // Ingenico types without a commerce counterpart are skipped, and a null set
                    // yields an empty set, so the selection request can carry no types at all. The
                    // choice comes back through handlePaymentTypeSelection.
                    EnumSet<ECLPaymentType> eclPaymentTypes = EnumSet.noneOf(ECLPaymentType.class);

                    if (paymentTypes != null) {
                        for (IngenicoPaymentType ingenicoPaymentType : paymentTypes) {
                            switch (ingenicoPaymentType) {
                                case DEBIT:
                                    eclPaymentTypes.add(ECLPaymentType.DEBIT);
                                    break;
                                case CREDIT:
                                    eclPaymentTypes.add(ECLPaymentType.CREDIT);
                                    break;
                                case EBT_CASH:
                                    eclPaymentTypes.add(ECLPaymentType.EBT_CASH);
                                    break;
                                case EBT_FOOD_STAMP:
                                    eclPaymentTypes.add(ECLPaymentType.EBT_FOOD_STAMP);
                                    break;
                                case STORE_CHARGE:
                                    eclPaymentTypes.add(ECLPaymentType.STORE_CHARGE);
                                    break;
                                case LOYALTY:
                                    eclPaymentTypes.add(ECLPaymentType.LOYALTY);
                                    break;
                                case PAYPAL:
                                    eclPaymentTypes.add(ECLPaymentType.PAYPAL);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    transactionListener.needsPaymentTypeSelection(readerTransaction, eclPaymentTypes);
                }
            }

            @Override
            public void onExtAccountTypeSelectionRequired(EnumSet<IngenicoAccountType> accountTypes) {
                if (cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onExtAccountTypeSelectionRequired");
                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();

                    // Only checking and savings carry over, and a null or unmapped set gives an
                    // empty set. The answer returns through handleAccountTypeSelection.
                    EnumSet<ECLAccountType> eclAccountTypes = EnumSet.noneOf(ECLAccountType.class);

                    if (accountTypes != null) {
                        for (IngenicoAccountType ingenicoAccountType : accountTypes) {
                            switch (ingenicoAccountType) {
                                case CHECKING:
                                    eclAccountTypes.add(ECLAccountType.CHECKING);
                                    break;
                                case SAVINGS:
                                    eclAccountTypes.add(ECLAccountType.SAVINGS);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    transactionListener.needsAccountTypeSelection(readerTransaction, eclAccountTypes);
                }
            }

            @Override
            public void onEmvAuthRequestDataAvailable(IngenicoEmvAuthorizationRequest emvAuthorizationRequest) {
                if (cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onEmvAuthRequestDataAvailable");

                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();

                    // Collects the values used later by both the Interac step and the card data.
                    // These are the transaction type, the entry type derived from the card source,
                    // the language, and the POS entry capability from the wrapper's current
                    // terminal configuration, which must not be null.
                    IngenicoTransactionType ingenicoTransactionType = emvAuthorizationRequest.getTransactionType();
                    final ECLCardEntryType cardEntryType = toCardEntryType(emvAuthorizationRequest.getCardSource());
                    final ECLLanguageInformation transactionLanguage = emvAuthorizationRequest.getTransactionLanguage();

                    IngenicoTerminalConfiguration terminalConfiguration = rbaWrapper.getTerminalConfiguration();
                    ECLPosEntryCapability posEntryCapability = toPosEntryCapability(terminalConfiguration);

                    ECLPosEntryMode posEntryMode = emvAuthorizationRequest.getPosEntryMode();
                    IngenicoTlvData requestTlv = emvAuthorizationRequest.getTlvData();
                    Set<String> tags = requestTlv.getEmvTags();

                    // Copies every EMV tag of the request into a plain map. The extra values added
                    // next use fixed keys, so a request tag with one of those keys would be
                    // replaced by them.
                    final HashMap<String, String> tlvData = new HashMap<>(tags.size());
                    for (String tag : tags) {
                        String value = requestTlv.getEmvTagValue(tag);
                        commerceLogger.debug("RBACardReader(TransactionFlowListener): onEmvAuthorizationRequest - tag={}, value={}", tag, value);
                        tlvData.put(tag, value);
                    }
                    // The KSN, the combined encrypted track and the EMV key date each go under
                    // their own key, and only when the request has them.
                    if (requestTlv.getEncryptionKsn() != null){
                        tlvData.put("C0", requestTlv.getEncryptionKsn());
                        commerceLogger.debug("RBACardReader(TransactionFlowListener): onEmvAuthorizationRequest - added ksn tag");
                    }
                    if (requestTlv.getTrackAllEncrypted() != null){
                        tlvData.put("D0", requestTlv.getTrackAllEncrypted());
                        commerceLogger.debug("RBACardReader(TransactionFlowListener): onEmvAuthorizationRequest - added track data tag");
                    }
                    if (requestTlv.getEmvKeyDate() != null){
                        tlvData.put("40", requestTlv.getEmvKeyDate());
                        commerceLogger.debug("RBACardReader(TransactionFlowListener): onEmvAuthorizationRequest - added EMV key date tag");
                    }
                    // The PIN block KSN is added only together with a PIN block. A KSN without a
                    // block is left out.
                    if(requestTlv.getEncryptedPinBlock() != null) {
                        tlvData.put("99", requestTlv.getEncryptedPinBlock());
                        commerceLogger.debug("RBACardReader(TransactionFlowListener): onEmvAuthorizationRequest - added EMV PIN Block");
                        if (requestTlv.getEncryptedPinBlockKsn() != null) {
                            tlvData.put("C1", requestTlv.getEncryptedPinBlockKsn());
                            commerceLogger.debug("RBACardReader(TransactionFlowListener): onEmvAuthorizationRequest - added EMV PIN Block KSN");
                        }
                    }

                    // Provider and debit account type are resolved once and used both for the
                    // Interac tags and for the card data. toAccountType returns UNSET for null, so
                    // the switch below always receives a value.
                    final ECLEmvApplicationProviderRid applicationProvider = determineApplicationProvider(requestTlv);
                    final ECLAccountType debitAccountType = toAccountType(requestTlv.getInteracCardAccountType());

                    // Interac only: an account type tag is added (checking and savings get two
                    // fixed codes, and any other value removes the tag), followed by a processing
                    // code and the system trace audit number from the details.
                    if(applicationProvider == ECLEmvApplicationProviderRid.INTERAC) {
                        commerceLogger.debug("RBACardReader(TransactionFlowListener): onEmvAuthorizationRequest - CA Interac Processing");
                        switch (debitAccountType) {
                            case CHECKING:
                                tlvData.put("5F57", "00");
                                break;

                            case SAVINGS:
                                tlvData.put("5F57", "01");
                                break;

                            default:
                                tlvData.remove("5F57");
                        }
                        ECLInteracProcessingCode processingCode;
                        // The debt eligibility flag is always false here, so sale processing codes
                        // are chosen as though the transaction does not pass that check. Types
                        // other than sale and return get UNKNOWN.
                        boolean txnPassesEligibilityForDebt = false;
                        if (ingenicoTransactionType == IngenicoTransactionType.SALE) {
                            processingCode = ECLInteracProcessingCode.getSaleProcessingCode(debitAccountType, cardEntryType, txnPassesEligibilityForDebt);
                        } else if (ingenicoTransactionType == IngenicoTransactionType.RETURN) {
                            processingCode = ECLInteracProcessingCode.getReturnProcessingCode(debitAccountType, cardEntryType);
                        } else {
                            processingCode = ECLInteracProcessingCode.UNKNOWN;
                        }
                        tlvData.put("37", processingCode.getCode());
                        tlvData.put("38", details.getSystemTraceAuditNumber());
                    }

                    // The remaining steps run in this callback because the MAC calculation
                    // completes asynchronously. When no MAC is needed, the callback fires
                    // synchronously on the current thread with the unchanged map.
                    postProcessEmvAuthRequest(terminalConfiguration, cardEntryType, applicationProvider, tlvData, new PostProcessEmvAuthRequestTlvDataListener() {
                        @Override
                        public void onPostProcessEmvAuthRequestTlvDataCompleted(final HashMap<String, String> tlvDataMap) {

                            String tlvDataInString;

                            try {
                                // Serializes the whole map, including any MAC tags that
                                // post-processing added. If the translator cannot initialize, the
                                // transaction fails with a TLV translation error and the flow ends
                                // with a general error.
                                tlvDataInString = TlvDictionaryTranslator.translateToString(tlvDataMap);
                            }
                            catch (TlvDictionaryTranslator.TlvJniInitializationException e) {
                                commerceLogger.info("failed to translate tlv data from outcome");
                                failTransaction(readerTransaction, transactionFlow, ECLCommerceError.Codes.ECLCardReaderEmvTlvTranslationFailure, IngenicoRbaWrapperError.GeneralError.GeneralError);
                                return;
                            }

                            // A first-generation AAC from the card ends the transaction as
                            // declined before any card data reaches the state machine. The flow
                            // ends with the card declined error.
                            if (RBACardReader.isFirstGenAac(tlvDataMap, readerTransaction, cardEntryType)) {
                                commerceLogger.info("First Gen AC is AAC");
                                failTransaction(readerTransaction, transactionFlow, ECLCommerceError.Codes.ECLTransactionDeclined, IngenicoRbaWrapperError.CardReadError.CardDeclined);
                                return;
                            }

                            // The card data carries both the serialized TLV string and the map it
                            // came from.
                            ECLEmvCardData cardData = new ECLEmvCardData(applicationProvider, cardEntryType, posEntryCapability, posEntryMode, tlvDataInString, tlvDataMap);
                            // Language and provider are written into the shared details.
                            // handleEmvTransactionOutcome later reads the provider to set the AMEX
                            // flag, and preProcessEmvOutcome reads it to decide whether to
                            // validate a MAC.
                            readerTransaction.getDetails().setTransactionLanguage(transactionLanguage);
                            readerTransaction.getDetails().setApplicationProviderRid(applicationProvider);
                            ECLTerminalCardholderInputMode terminalCardholderInputMode = readerTransaction.getDetails().getTerminalCardholderInputMode();
                            cardData.setAccountType(debitAccountType);
                            cardData.setKsn(requestTlv.getEncryptionKsn());
                            cardData.setEncryptedCombineTrack1Data(requestTlv.getTrackAllEncrypted());
                            // When cardholder input is not IN_POS, the extra charge info computed
                            // by the device is stored on the details. For IN_POS, the card data
                            // instead carries encrypted track lookup data and the IN_POS
                            // confirmation option.
                            if(isRemoteInput(terminalCardholderInputMode)) {
                                readerTransaction.getDetails().setExtraChargeInfo(emvAuthorizationRequest.getExtraChargeInfo());
                            }
                            else {
                                cardData.setExtraChargeLookupData(new ECLExtraChargeLookupData(ECLExtraChargeLookupData.ExtraChargeLookupDataType.ENCRYPTED_TRACK_DATA,
                                        requestTlv.getEncryptionKsn(),
                                        requestTlv.getTrackAllEncrypted(),
                                        ECLTrackDataFormat.INGENICO_RBA_TRACK_GENERIC,
                                        ECLExtraChargeType.UNKNOWN,
                                        ECLExtraChargeConfirmationOption.IN_POS));
                                cardData.setExtraChargeConfirmationOption(ECLExtraChargeConfirmationOption.IN_POS);
                            }
                            cardData.setEmvEntryType(emvAuthorizationRequest.getEmvEntryType());
                            // Sets the bypass flag on the details to Y only when the device sent Y
                            // in either case. Any other value leaves the details untouched on this
                            // EMV path.
                            applyBypassSurcharge(readerTransaction, emvAuthorizationRequest.getBypassSurcharge());

                            applyPinEntryCapability(emvAuthorizationRequest, cardData);
                            commerceLogger.debug("onPostProcessEmvAuthRequestTlvDataCompleted: Card Entry Type = {}", cardEntryType.toString());
                            commerceLogger.debug("onPostProcessEmvAuthRequestTlvDataCompleted: TLV Data = {}", tlvDataInString);
                            // Uses the listener captured when the auth request arrived, not a
                            // fresh read of the transaction's listener.
                            transactionListener.providedEMVCardData(readerTransaction,cardData);
                        }

                        @Override
                        public void onPostProcessEmvAuthRequestTlvDataFailed(ECCError eccError) {
                            // A MAC calculation failure fails the transaction and completes the
                            // operation. Unlike failTransaction, it does not end the transaction
                            // flow here.
                            transactionListener.transactionFailed(readerTransaction, eccError);
                            transactionListener.completed();
                        }

                        @Override
                        public void onPostProcessEmvAuthRequestTlvDataProgress(ECLTransactionProgress progress) {
                            transactionListener.progress(progress);
                        }
                    });
                }
            }

            // Completes synchronously with the map unchanged unless the terminal is Canadian, the
            // provider is Interac and requiresMacValue holds. In that case it computes a MAC
            // through calculateMacValue and completes from that result. The configuration must not
            // be null, because its country code is read directly.
            private void postProcessEmvAuthRequest(IngenicoTerminalConfiguration terminalConfiguration, ECLCardEntryType cardEntryType, ECLEmvApplicationProviderRid applicationProvider, final HashMap<String, String> tlvDataMap, final PostProcessEmvAuthRequestTlvDataListener listener) {

                // the MAC value is only calculated for Canada
                if (terminalConfiguration.getCountryCode() == ECLCountryCode.CA) {

                    if (applicationProvider == ECLEmvApplicationProviderRid.INTERAC &&
                            RBACardReader.this.requiresMacValue(cardEntryType, terminalConfiguration)) {
                        // The MAC input combines the processing code and trace number set in the
                        // Interac step with the amount and track tags. The amount must parse as a
                        // long, and it is zero-padded to twelve digits, so 1500 becomes
                        // 000000001500. The input is Base64-encoded, so it is passed as
                        // pre-encoded.
                        ECCSensitiveData macData = buildEncodedMacData(terminalConfiguration, tlvDataMap.get("37"), tlvDataMap.get("9F02"), tlvDataMap.get("38"), tlvDataMap.get("57"));
                        // Lifecycle callbacks are ignored here. Only the calculated value, a
                        // failure and progress are forwarded to the post-processing listener.
                        RBACardReader.this.calculateMacValue(ECLMacValueData.MacType.CANADA, macData, true, new CardReaderStateMachine.CalculateMacValueStateListener() {
                            @Override
                            public void started() {

                            }

                            @Override
                            public void completed() {

                            }

                            @Override
                            public void alreadyThere() {

                            }

                            @Override
                            public void inProgress() {

                            }

                            @Override
                            public void calculatedMacValue(ECLMacValueData macValueData) {
                                // The MAC goes under its own key. Its KSN is added only when
                                // present and non-empty, so a MAC without a KSN adds a single tag.
                                tlvDataMap.put("36", macValueData.getMacValue().getData());
                                ECCSensitiveData macKsn = macValueData.getMacKsn();
                                if (macKsn != null) {
                                    String macKsnData = macKsn.getData();
                                    if(macKsnData != null && !macKsnData.isEmpty()) {
                                        tlvDataMap.put("39", macKsnData);
                                    }
                                }
                                listener.onPostProcessEmvAuthRequestTlvDataCompleted(tlvDataMap);
                            }

                            @Override
                            public void failed(ECCError error) {
                                listener.onPostProcessEmvAuthRequestTlvDataFailed(error);
                            }

                            @Override
                            public void progress(ECLTransactionProgress progress) {
                                listener.onPostProcessEmvAuthRequestTlvDataProgress(progress);
                            }
                        });
                    }
                    else {
                        listener.onPostProcessEmvAuthRequestTlvDataCompleted(tlvDataMap);
                    }
                }
                else {
                    listener.onPostProcessEmvAuthRequestTlvDataCompleted(tlvDataMap);
                }
            }

            @Override
            public void onEmvAuthConfirmationDataAvailable(IngenicoEmvAuthorizationConfirmation authorizationResult) {

                if (cardReader.getActiveTransaction() != null) {

                    // Reconciles the host outcome stored on the transaction with the card's final
                    // decision, which comes from the confirmation response code in this TLV.
                    IngenicoTlvData tlv = authorizationResult.getTlvData();
                    ECLCardTransactionOutcome outcome = readerTransaction.getOutcome();

                    if (tlv != null) {
                        commerceLogger.debug("tlv: {}", tlvToString(tlv));
                        String tsi = tlv.getEmvTagValue(tsiTag);
                        com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult emvAuthResult = toAuthorizationResult(tlv);

                        if (outcome != null) {
                            if (outcome instanceof ECLEmvCardTransactionOutcome) {
                                ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome)outcome;

                                // The host approved but the card did not. If reversal is allowed,
                                // the outcome is reversed with the card's result; otherwise the
                                // card's result is overridden and the outcome is set to APPROVED.
                                if(outcome.isApproved() && emvAuthResult != ECLTransactionAuthorizationResult.APPROVED) {
                                    if(readerTransaction.getDetails().isReverseAllowed()) {
                                        emvOutcome.reverse(emvAuthResult);
                                    }
                                    else {
                                        emvAuthResult = ECLTransactionAuthorizationResult.APPROVED;
                                        outcome.updateResult(emvAuthResult);
                                    }
                                }
                                else if(outcome.isApproved() && (ECLTransactionAuthorizationResult.APPROVED != emvAuthResult || ECLTransactionAuthorizationResult.PARTIALLY_APPROVED != outcome.getAuthorizationResult())) {
                                    // This branch runs only when the card result is APPROVED, so
                                    // its condition reduces to the outcome not being
                                    // PARTIALLY_APPROVED. A partial approval is kept, while any
                                    // other approved result is updated to APPROVED.
                                    outcome.updateResult(emvAuthResult);
                                }

                                // The final TSI and issuer script results are stored on every EMV
                                // outcome, whatever the reconciliation decided.
                                emvOutcome.setIccFinalTsi(tsi);
                                String scriptResult = tlv.getEmvTagValue(iccIssuerScriptResultsTag);
                                emvOutcome.setIccIssuerScriptResults(scriptResult);
                            }
                            else {
                                commerceLogger.warn("outcome not for emv");
                            }
                        } else {
                            // No host outcome exists yet, so a new EMV outcome is created from the
                            // card's result, the current time and the TSI, and is stored on the
                            // transaction.
                            outcome = new ECLEmvCardTransactionOutcome(emvAuthResult, new Date(), tsi);
                            readerTransaction.setOutcome(outcome);
                        }
                    } else {
                        // Without TLV data, the outcome is passed on unchanged, including when it
                        // is null.
                        commerceLogger.warn("NULL tlv data");
                    }

                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();

                    transactionListener.providedAuthorizationConfirmation(readerTransaction, outcome);
                }
            }

            @Override
            public void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse ingenicoSignatureCaptureResponse) {
                if (cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onSignatureCaptureDataAvailable");
                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                    ECLSignatureData signatureData = null;

                    // Only the two known formats become signature data. Any other format asks for
                    // a signature instead, with the reason that the device's capture format is not
                    // supported.
                    IngenicoSignatureCaptureDataFormat format = ingenicoSignatureCaptureResponse.getDataFormat();
                    String data = ingenicoSignatureCaptureResponse.getSignatureData();

                    if (format == IngenicoSignatureCaptureDataFormat.LEGACY_BASE_64) {
                        signatureData = new ECLSignatureData(ECLSignatureData.Format.RBA_LEGACY_BASE64, data);
                    } else if (format == IngenicoSignatureCaptureDataFormat.BYTE_3_ASCII) {
                        signatureData = new ECLSignatureData(ECLSignatureData.Format.SIG_BIN_2, data);
                    }

                    if (signatureData != null) {
                        transactionListener.signatureProvided(readerTransaction, readerTransaction.getOutcome(), signatureData);
                    } else {
                        transactionListener.signatureRequired(readerTransaction, readerTransaction.getOutcome(), ECLSignatureRequestReason.DEVICE_CAPTURE_DATA_FORMAT_NOT_SUPPORTED);
                    }
                }
            }

            @Override
            public void onSignatureRequired(IngenicoSignatureRequestReason signatureRequestReason) {
                if (cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onSignatureRequired");
                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                    ECLSignatureRequestReason eclSignatureRequestReason;

                    // Maps the three capture problems one to one. Any other reason is reported as
                    // UNKNOWN.
                    switch (signatureRequestReason) {
                        case CVM_REQUIRED_DEVICE_CAPTURE_ERROR:
                            eclSignatureRequestReason = ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_ERROR;
                            break;
                        case CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED:
                            eclSignatureRequestReason = ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_NOT_SUPPORTED;
                            break;
                        case CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED:
                            eclSignatureRequestReason = ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED;
                            break;
                        default:
                            eclSignatureRequestReason = ECLSignatureRequestReason.UNKNOWN;
                            break;
                    }
                    transactionListener.signatureRequired(readerTransaction, readerTransaction.getOutcome(), eclSignatureRequestReason);
                }
            }

            @Override
            public void onGratuityEntryAvailable(IngenicoGratuityEntryResponse ingenicoGratuityEntryResponse) {
                if (cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onGratuityEntryAvailable");
                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                    ECLMoney gratuity = ingenicoGratuityEntryResponse.getGratuityAmount();
                    // Gratuity is reported together with whatever outcome the transaction holds at
                    // this point.
                    transactionListener.gratuityAmountProvided(readerTransaction, readerTransaction.getOutcome(), gratuity);
                }
            }

            @Override
            public void onEmvTransactionCompleted() {
                if (cardReader.getActiveTransaction() != null) {
                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                    // Completion reports the transaction's current outcome first and only then
                    // ends the state machine operation.
                    transactionListener.transactionCompleted(readerTransaction, readerTransaction.getOutcome());
                    transactionListener.completed();
                }
            }

            @Override
            public void onEmvTransactionFailed(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
                if(cardReader.getActiveTransaction() != null) {
                    // If an outcome exists, the error is attached to it, an approved EMV outcome
                    // is reversed, and the transaction is reported completed with that outcome.
                    // Without an outcome, the transaction is reported failed. In both cases the
                    // operation then completes.
                    ECCError error = RBAWrapperErrorToCommerceError.convert(ingenicoRbaWrapperError);
                    ECLCardTransactionOutcome outcome = readerTransaction.getOutcome();
                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();

                    if(outcome != null) {
                        outcome.setError(error);

                        if (outcome instanceof ECLEmvCardTransactionOutcome) {
                            ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome) outcome;
                            if (ECLTransactionAuthorizationResult.isApproved(outcome.getAuthorizationResult())) {
                                emvOutcome.reverse();
                            }
                        }

                        transactionListener.transactionCompleted(readerTransaction, outcome);
                    }
                    else {
                        transactionListener.transactionFailed(readerTransaction, error);
                    }
                    transactionListener.completed();
                }
            }

            // ignored
            @Override
            public void onIgnoredExtraChargeLookupOutcome() {
                // Each of these callbacks only logs that the flow did not accept a request or
                // response. Nothing is reported to the transaction listener.
                commerceLogger.debug("Extra Charge lookup Outcome not accepted");
            }
            @Override
            public void onIgnoredEmvExtApplicationSelectionResponse() {
                commerceLogger.debug("EMV External Application Selection Response Not Accepted");
            }
            @Override
            public void onIgnoredExtPaymentTypeSelectionResponse() {
                commerceLogger.debug("External Payment Type Selection Response Not Accepted");
            }
            @Override
            public void onIgnoredExtAccountTypeSelectionResponse() {
                commerceLogger.debug("External Account Type Selection Response Not Accepted");
            }
            @Override
            public void onIgnoredAuthResponse() {
                commerceLogger.debug("auth response not accepted");
            }
            @Override
            public void onIgnoredEmvTransactionStart() {
                commerceLogger.debug("start txn not accepted");
            }
            @Override
            public void onIgnoredEmvTransactionEnd() {
                commerceLogger.debug("end txn not accepted");
            }

            @Override
            public void onLanguageChangedOnCardReader(ECLLanguageInformation eclLanguage) {
                // The language goes through the fallback mapping before being reported. A null
                // listener on the transaction is tolerated here.
                if(cardReader.getActiveTransaction() != null) {
                    commerceLogger.info("RBACardReader(TransactionFlowListener): onLanguageChangedOnCardReader");
                    StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                    if(transactionListener != null) {
                        transactionListener.cardReaderLanguageChanged(ECLLanguageUtils.getFallbackLanguage(eclLanguage));
                    }
                }
            }

            @Override
            public void onAuthRequestDataAvailable(IngenicoTransactionFlowAuthorizationRequest authorizationRequest) {
                if(cardReader.getActiveTransaction() != null) {
                    // Builds mag-stripe card data for non-EMV authorizations. Card presence is
                    // derived from the POS entry mode the device reported, and the configuration's
                    // country sets the entry capability.
                    IngenicoCardData cardData = authorizationRequest.getCardData();

                    ECLCardEntryType cardEntryType = toCardEntryType(cardData.getCardSource());
                    ECLPosEntryCapability posEntryCapability = toPosEntryCapability(rbaWrapper.getTerminalConfiguration());
                    ECLPosEntryMode posEntryMode = authorizationRequest.getPosEntryMode();
                    ECLMagStripeCardData magStripeCardData = new ECLMagStripeCardData(cardEntryType, posEntryCapability, posEntryMode, ECLPosEntryModeUtil.determineCardPresenceFromEntryMode(posEntryMode));

                    // Any payment type other than DEBIT, including null, is reported as CREDIT.
                    magStripeCardData.setCardType(toCardType(authorizationRequest.getPaymentType()));
                    magStripeCardData.setCardEncryptionFormat(cardData.getCardEncryptionFormat());
                    magStripeCardData.setTrackDataFormat(ECLTrackDataFormat.INGENICO_RBA_TRACK_GENERIC);
                    // Marks the card data PIN incapable when the device cannot take a PIN, and
                    // copies the mPOS acceptance device mode.
                    applyPinEntryCapability(authorizationRequest, magStripeCardData);

                    final IngenicoPinData pinData = authorizationRequest.getPinData();
                    // A PIN captured during the flow is attached with its KSN and data. Encryption
                    // methods other than master/session and DUKPT become UNKNOWN.
                    if (pinData != null) {
                        ECLEncryptionMethod method;
                        switch (pinData.getEncryptionMethod()) {
                            case MASTER_SESSION:
                                method = ECLEncryptionMethod.MASTER_SESSION;
                                break;
                            case DUKPT:
                                method = ECLEncryptionMethod.DUKPT;
                                break;
                            default:
                                method = ECLEncryptionMethod.UNKNOWN;
                                break;
                        }
                        magStripeCardData.setCardReaderPin(new ECLCardReaderPin(
                                method, pinData.getKsn(), pinData.getPinData()
                        ));
                    }

                    magStripeCardData.setFallback(cardData.isFallback());
                    magStripeCardData.setEncryptedCombineTrack1Data(cardData.getTrackAllEncrypted());
                    magStripeCardData.setEncryptedTrack1Data(cardData.getTrack1encrypted());
                    magStripeCardData.setEncryptedTrack2Data(cardData.getTrack2encrypted());

                    String expiryDateString = cardData.getExpirationDate();
                    // The expiry date is set only when present, otherwise the card data keeps its
                    // own default.
                    if (expiryDateString != null) {
                        magStripeCardData.setExpirationDate(expiryDateString);
                    }

                    magStripeCardData.setFirstName(cardData.getCardholderFirstName());
                    magStripeCardData.setLastName(cardData.getCardholderLastName());
                    magStripeCardData.setKsn(cardData.getEncryptionKsn());
                    magStripeCardData.setMaskedPan(cardData.getPan());
                    magStripeCardData.setServiceCode(cardData.getServiceCode());
                    magStripeCardData.setFormatCode(cardData.getFormatCode());

                    // Only checking and savings are carried over. Any other account type leaves
                    // the card data's account type as it was.
                    if (authorizationRequest.getAccountType() != null) {
                        switch (authorizationRequest.getAccountType()) {
                            case CHECKING:
                                magStripeCardData.setAccountType(ECLAccountType.CHECKING);
                                break;
                            case SAVINGS:
                                magStripeCardData.setAccountType(ECLAccountType.SAVINGS);
                                break;
                            default:
                                break;
                        }
                    }
                    readerTransaction.getDetails().setTransactionLanguage(authorizationRequest.getTransactionLanguage());
                    ECLTerminalCardholderInputMode terminalCardholderInputMode = readerTransaction.getDetails().getTerminalCardholderInputMode();

                    // Same split as the EMV path: device-computed extra charge info for remote
                    // input, and for IN_POS, lookup data built from the card data's KSN and
                    // combined encrypted track.
                    if(isRemoteInput(terminalCardholderInputMode)) {

                        readerTransaction.getDetails().setExtraChargeInfo(authorizationRequest.getExtraChargeInfo());
                    }
                    else {
                        magStripeCardData.setExtraChargeLookupData(new ECLExtraChargeLookupData(ECLExtraChargeLookupData.ExtraChargeLookupDataType.ENCRYPTED_TRACK_DATA,
                                magStripeCardData.getKsn(),
                                magStripeCardData.getEncryptedCombineTrack1Data(),
                                ECLTrackDataFormat.INGENICO_RBA_TRACK_GENERIC,
                                ECLExtraChargeType.UNKNOWN,
                                ECLExtraChargeConfirmationOption.IN_POS));
                        magStripeCardData.setExtraChargeConfirmationOption(ECLExtraChargeConfirmationOption.IN_POS);
                    }


                    // applyBypassSurcharge sets Y for either case of Y, but the next line stores
                    // the device's raw value unconditionally, so the raw value is what remains.
                    // For example, y ends as y and null ends as null.
                    applyBypassSurcharge(readerTransaction, authorizationRequest.getBypassSurcharge());
                    readerTransaction.getDetails().setBypassCreditSurcharge(authorizationRequest.getBypassSurcharge());

                    final StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                    // Logs the card data as JSON before handing it to the listener.
                    SimulatedCardReader.logObjectAsJSON(magStripeCardData);
                    transactionListener.providedMagStripeCardData(readerTransaction, magStripeCardData);
                }
            }

            @Override
            public void onConfigurationRequiresSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
                // This callback does not check for an active transaction. The set of required
                // session key types is passed to the transaction's listener unchanged.
                StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
                transactionListener.needsConfigurationSessionKeys(readerTransaction, sessionKeyTypes);
            }
        });

        // Flow properties come from the details: card entry prompt behavior, reader modes, base
        // amount, transaction type, original AID, card presence, reversal permission and AVS ZIP
        // code.
        IngenicoTransactionFlowProperties transactionFlowProperties = new IngenicoTransactionFlowProperties();
        transactionFlowProperties.setSkipAmountOnCardEntryPrompt(details.getSkipAmountOnCardEntryPrompt());
        transactionFlowProperties.setSupportedCardReaderModes(toReaderModes(details));
        transactionFlowProperties.setTransactionBaseAmount(details.getTotal());
        transactionFlowProperties.setTransactionType(toIngenicoTransactionType(details.getType()));
        transactionFlowProperties.setOriginalTransactionAid(details.getOriginalTransactionAid());
        transactionFlowProperties.setCardPresent(details.getCardPresent());
        transactionFlowProperties.setReverseAllowed(details.isReverseAllowed());
        transactionFlowProperties.setAvsZip(details.getAvsZipCode());

        // Gratuity options are set only when gratuity is supported. Otherwise the properties keep
        // their constructed defaults.
        if (details.isGratuitySupported()) {
            transactionFlowProperties.setUseGratuityFlow(true);
            transactionFlowProperties.setGratuityCustomEntryAllowed(details.isGratuityCustomAmountAllowed());
            transactionFlowProperties.setGratuityQuickValues(commerceUtil.convertCommerceGratuityQuickValuesToRba(details.getGratuityQuickValues()));
        }

        transactionFlowProperties.setCashbackSupported(details.isCashbackSupported());
        transactionFlowProperties.setCashBackLimit(details.getCashbackLimit());

        // Allowed card types without an Ingenico payment type are skipped. An empty list leaves
        // the properties' allowed payment types as constructed.
        if (!details.getAllowedCards().isEmpty()) {
            for(ECLCardType type : details.getAllowedCards()) {
                IngenicoPaymentType ingenicoType = RBAWrapperPaymentTypeToTenderType.convert(type);
                if (ingenicoType == null) {
                    continue;
                }
                transactionFlowProperties.getAllowedPaymentTypes().add(ingenicoType);
            }
        }

        if (details.isNonEmvCreditSignatureRequired()) {
            transactionFlowProperties.addTransactionFlowSignatureRule(new IngenicoTransactionFlowSignatureRule(IngenicoTransactionFlowSignatureRuleType.NON_EMV_CREDIT_SIGNATURE_REQUIRED));
        }
        transactionFlowProperties.setSignatureOption(details.getSignatureOption());
        // The flow starts on the dispatcher, in the same runnable that first tells the listener
        // the transaction started. transactionStarted therefore comes before any callback raised
        // while the flow starts.
        dispatcher.postRunnable(() -> {
            readerTransaction.getListener().transactionStarted(readerTransaction);
            transactionFlow.startTransaction(transactionFlowProperties);
        });

    }

    /**
     * Reports the failure and the completion to the transaction's listener, and only then ends the
     * flow with the given wrapper error.
     */
    private void failTransaction(final RBACardReaderTransaction readerTransaction, DefaultTransactionFlow transactionFlow, ECLCommerceError.Codes commerceError, IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        StateMachineTransactionStateListener transactionListener = readerTransaction.getListener();
        transactionListener.transactionFailed(readerTransaction, new ECLCommerceError(commerceError));
        transactionListener.completed();
        transactionFlow.endTransactionWithError(ingenicoRbaWrapperError);
    }

    /**
     * Every mode except IN_POS counts as remote input, including null.
     */
    private boolean isRemoteInput(ECLTerminalCardholderInputMode terminalCardholderInputMode) {
        return terminalCardholderInputMode != ECLTerminalCardholderInputMode.IN_POS;
    }


    /**
     * Contact EMV always needs a MAC. Any other entry type needs one only when the terminal
     * encrypts PINs with DUKPT, and a null configuration needs none.
     */
    private boolean requiresMacValue(ECLCardEntryType cardEntryType, IngenicoTerminalConfiguration terminalConfiguration) {
        if (cardEntryType == ECLCardEntryType.EMV_CONTACT) {
            return true;
        }
        return terminalConfiguration != null && terminalConfiguration.getPinEncryptionMethod() == PinEncryptionMethod.DUKPT;
    }


    /**
     * Only lowers the capability. When the device supports PIN entry, the card data keeps the
     * capability it already had.
     */
    private void applyPinEntryCapability(IngenicoTransactionFlowAuthorizationRequestBase authorizationRequest, ECLCardData cardData) {
        if (!authorizationRequest.supportPinEntryOnCardReader()) {
            cardData.setPinEntryCapability(ECLCardReaderPinEntryCapability.PIN_INCAPABLE);
        }
        cardData.setMPosAcceptanceDevice(authorizationRequest.getMPosAcceptanceDeviceMode());
    }

    /**
     * Used only for debug logging of the confirmation TLV. Any translator exception yields null
     * instead of failing the callback.
     */
    private String tlvToString(IngenicoTlvData tlv) {
        if(tlv == null) {
            return null;
        }

        Set<String> tags = tlv.getEmvTags();
        Map<String,String> tempTags = new HashMap<>();
        for(String tag : tags) {
            tempTags.put(tag,tlv.getEmvTagValue(tag));
        }

        try {
            return TlvDictionaryTranslator.translateToString(tempTags);
        } catch (Exception e) {
            return null;
        }
    }

    private ECLCardType toCardType(IngenicoPaymentType paymentType)
    {
        if(paymentType == IngenicoPaymentType.DEBIT) {
            return ECLCardType.DEBIT;
        }
        return ECLCardType.CREDIT;
    }

    /**
     * Used by the standalone card read. Both swipe sources map to MSR fallback when the card data
     * is marked as fallback and to SWIPED otherwise, while unlisted sources such as chip give
     * NO_MATCH.
     */
    private ECLPosEntryMode toPosEntryMode(IngenicoCardData rbaCardData)
    {
        if (rbaCardData == null) { return null; }
        ECLPosEntryMode posEntryMode = null;

        switch(rbaCardData.getCardSource()) {
            case MSD_PROXIMITY:
                posEntryMode = ECLPosEntryMode.MSD_PROXIMITY;
                break;
            case MANUAL_ENTRY:
                posEntryMode = ECLPosEntryMode.MANUAL_ENTRY_PRESENCE_UNKNOWN;
                break;
            case SWIPE:
            case SWIPE2:
                if(rbaCardData.isFallback()) {
                    posEntryMode = ECLPosEntryMode.EMV_CHIP_MSR_FALLBACK;
                }
                else {
                    posEntryMode = ECLPosEntryMode.SWIPED;
                }
                break;
            default:
                posEntryMode = ECLPosEntryMode.NO_MATCH;
                break;
        }

        return posEntryMode;
    }

    /**
     * Both contact chip sources map to EMV_CONTACT. SWIPE2 is not listed here, so it gives
     * UNKNOWN, whereas toPosEntryMode treats it as a swipe.
     */
    private ECLCardEntryType toCardEntryType(IngenicoCardSource rbaSource)
    {
        switch(rbaSource) {
            case MSD_PROXIMITY:
                return ECLCardEntryType.MSD_PROXIMITY;
            case MANUAL_ENTRY:
                return ECLCardEntryType.MANUALLY_ENTERED;
            case SWIPE:
                return ECLCardEntryType.SWIPE;
            case CHIP_CONTACT:
            case QUICK_CHIP_CONTACT:
                return ECLCardEntryType.EMV_CONTACT;
            case CHIP_PROXIMITY:
                return ECLCardEntryType.EMV_PROXIMITY;
            case MOBILE:
                return ECLCardEntryType.MOBILE;
            default:
                return ECLCardEntryType.UNKNOWN;
        }
    }

    /**
     * Each supported commerce entry type adds its matching Ingenico mode. Details that support
     * none of them give an empty mode set.
     */
    private CardReaderModes toReaderModes(ECLCardReaderTransactionDetails details) {
        Set<IngenicoCardReaderMode> modes = new HashSet<>();

        if (details.doesSupportEntryMode(ECLCardEntryType.SWIPE)) {
            modes.add(IngenicoCardReaderMode.SWIPE);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.MSD_PROXIMITY)) {
            modes.add(IngenicoCardReaderMode.MSD_PROXIMITY);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.EMV_CONTACT)) {
            modes.add(IngenicoCardReaderMode.CHIP_CONTACT);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.EMV_PROXIMITY)) {
            modes.add(IngenicoCardReaderMode.CHIP_PROXIMITY);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.MANUALLY_ENTERED)) {
            modes.add(IngenicoCardReaderMode.MANUAL_ENTRY);
        }
        if (details.doesSupportEntryMode(ECLCardEntryType.MOBILE)) {
            modes.add(IngenicoCardReaderMode.MOBILE);
        }

        return new CardReaderModes(modes);
    }

    /**
     * Starts from UNKNOWN and replaces it only when the confirmation response code tag is present.
     * COMPLETED counts as APPROVED and ERROR as SYSTEM_ERROR, and any code outside the four listed
     * cases keeps UNKNOWN.
     */
    private ECLTransactionAuthorizationResult toAuthorizationResult(IngenicoTlvData tlv) {

        ECLTransactionAuthorizationResult authorizationResult = ECLTransactionAuthorizationResult.UNKNOWN;

        String responseCodeString = hexToString(tlv.getNonEmvTagValue(confirmationResponseCodeTag));

        if(responseCodeString != null) {

            IngenicoConfirmationResponseCode responseCode = IngenicoConfirmationResponseCode.getByCode(responseCodeString);

            switch (responseCode) {
                case APPROVED:
                    commerceLogger.debug("approved");
                    authorizationResult = ECLTransactionAuthorizationResult.APPROVED;
                    break;
                case DECLINED:
                    commerceLogger.debug("declined");
                    authorizationResult = ECLTransactionAuthorizationResult.DECLINED;
                    break;
                case COMPLETED:
                    authorizationResult = ECLTransactionAuthorizationResult.APPROVED;
                    break;
                case ERROR:
                    commerceLogger.debug("error");
                    authorizationResult = ECLTransactionAuthorizationResult.SYSTEM_ERROR;
                    break;
            }
        }

        return authorizationResult;
    }

    /**
     * Turns the hex string into bytes and decodes them as UTF-8 text. Null input gives null.
     */
    private String hexToString(String hexString) {
        String convertedString = null;
        if (hexString != null) {
            byte[] hexBytes = HexDataUtil.hexStringToByteArray(hexString);
            convertedString = new String(hexBytes, utf8Charset);
        }
        return convertedString;
    }

    @Override
    public void handleErrorBeforeInteraction(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, ECCError error) {
        commerceLogger.debug("RBACardReader: handleErrorBeforeInteraction");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction)cardReaderTransaction;
        // Same sequence as the other error handlers: report the external failure, complete, then
        // end the flow. toWrapperError ignores the commerce error, so the device always receives
        // the general error.
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, error);
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(toWrapperError(error));
    }

    @Override
    public void handleEmvTransactionOutcome(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECLEmvCardTransactionOutcome outcome) {

        commerceLogger.info("RBACardReader: handleEmvTransactionOutcome");

        final RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        // The listener and outcome are stored on the transaction before anything is sent, because
        // the confirmation, completion and failure callbacks read both back from the transaction.
        rbaCardReaderTransaction.setListener(listener);
        rbaCardReaderTransaction.setOutcome(outcome);

        preProcessEmvOutcome(cardReaderTransaction, outcome, new PreProcessEmvTransactionOutcomeListener() {
            @Override
            public void onPreProcessEmvTransactionOutcomeCompleted() {

                // The response starts from the outcome's authorization result. Each TLV value
                // produced from the outcome is added unless it is null, and the AMEX provider flag
                // is passed to the conversion.
                final IngenicoEmvAuthorizationResponse response = new IngenicoEmvAuthorizationResponse(outcome.getAuthorizationResult());

                final boolean isAmex = (cardReaderTransaction.getDetails().getApplicationProviderRid() == ECLEmvApplicationProviderRid.AMEX);
                Map<String,String> tlvData = EmvCardTransactionOutcomeTLVConversion.toMap(outcome, isAmex);
                for(String key : tlvData.keySet()) {
                    String value = tlvData.get(key);
                    if(value != null) {
                        response.putEmvTagValue(key, value);
                        commerceLogger.debug("RBACardReader: handleEmvTransactionOutcome - adding {} tag with {} to response", key, value);
                    }
                }

                // Response flags and surcharge status are copied from the outcome so the device
                // sees the host's decision details.
                response.addAuthorizationResponseFlag(outcome.getResponseFlags());
                response.setSurchargeStatus(outcome.getSurchargeStatus());

                commerceLogger.debug("RBACardReader: handleEmvTransactionOutcome - adding the following response flags: {}", outcome.getResponseFlags().toString());

                rbaCardReaderTransaction.getTransactionFlow().sendEmvAuthResponse(response);
            }

            @Override
            public void onPreProcessEmvTransactionOutcomeFailed(ECCError eccError) {
                // An existing outcome gets the error and, if approved, a reversal, and is then
                // reported completed. Otherwise the transaction is reported failed. The flow ends
                // with a general error after the listener completes.
                final StateMachineTransactionStateListener transactionListener = rbaCardReaderTransaction.getListener();

                if (outcome != null) {
                    outcome.setError(eccError);
                    if (ECLTransactionAuthorizationResult.isApproved(outcome.getAuthorizationResult())) {
                        outcome.reverse();
                    }
                    transactionListener.transactionCompleted(rbaCardReaderTransaction, outcome);
                }
                else {
                    transactionListener.transactionFailed(rbaCardReaderTransaction, eccError);
                }
                transactionListener.completed();
                rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);
            }

            @Override
            public void onPreProcessEmvTransactionOutcomeProgress(ECLTransactionProgress progress) {
                // Progress goes to the method's listener argument, which is the same listener just
                // stored on the transaction.
                listener.progress(progress);
            }
        });
    }

    /**
     * Validates the host MAC only for Canadian Interac contact transactions, and every other case
     * completes synchronously. The condition is narrower than requiresMacValue on the request
     * side, so an Interac proximity transaction under DUKPT has a MAC calculated for its request
     * but none validated here.
     */
    private void preProcessEmvOutcome(CardReaderTransaction cardReaderTransaction, ECLEmvCardTransactionOutcome outcome, final PreProcessEmvTransactionOutcomeListener listener) {

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        ECLCardReaderTransactionDetails cardReaderTransactionDetails = rbaCardReaderTransaction.getDetails();
        IngenicoTerminalConfiguration terminalConfiguration = rbaWrapper.getTerminalConfiguration();

        // the MAC is only validated for Canada
        if (terminalConfiguration.getCountryCode() == ECLCountryCode.CA)
        {
            if (cardReaderTransactionDetails.getApplicationProviderRid() == ECLEmvApplicationProviderRid.INTERAC &&
                    cardReaderTransactionDetails.getCardEntryType() == ECLCardEntryType.EMV_CONTACT)
            {
                // The validation input is plain text built from five outcome fields and is checked
                // with isDataPreEncoded false. The request side, by contrast, Base64-encodes its
                // input first.
                ECCSensitiveData macData = buildMacData(outcome.getDebitProcessingCode(), outcome.getMacAmount(), outcome.getSystemTraceAuditNumber(), outcome.getRetrievalReferenceNumber(), outcome.getDebitResponseCode());
                this.validateMacValue(ECLMacValueData.MacType.CANADA, macData, false, outcome.getMacValue(), new CardReaderStateMachine.ValidateMacValueStateListener() {
                    @Override
                    public void started() {

                    }

                    @Override
                    public void completed() {

                    }

                    @Override
                    public void alreadyThere() {

                    }

                    @Override
                    public void inProgress() {

                    }

                    @Override
                    public void failed(ECCError eccError) {
                        listener.onPreProcessEmvTransactionOutcomeFailed(eccError);
                    }

                    @Override
                    public void validatedMacValue(boolean matches) {
                        // A mismatch fails preprocessing with a MAC verification error. The
                        // failure handler then reverses an approved outcome and ends the flow.
                        if (matches) {
                            listener.onPreProcessEmvTransactionOutcomeCompleted();
                        }
                        else {
                            listener.onPreProcessEmvTransactionOutcomeFailed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderMacValueVerificationFailure));
                        }
                    }

                    @Override
                    public void progress(ECLTransactionProgress progress) {
                        listener.onPreProcessEmvTransactionOutcomeProgress(progress);
                    }
                });
            }
            else {
                listener.onPreProcessEmvTransactionOutcomeCompleted();
            }
        }
        else {
            listener.onPreProcessEmvTransactionOutcomeCompleted();
        }
    }

    @Override
    public void handleEmvTransactionOutcomeError(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECCError error) {

        commerceLogger.debug("RBACardReader: handleEmvTransactionOutcomeError");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction)cardReaderTransaction;

        // Same sequence as handleErrorBeforeInteraction: failure from external, completion, then
        // the flow ends with the general error.
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, error);
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(toWrapperError(error));
    }

    @Override
    public void handleEmvTransactionTransportCommunicationError(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, ECCError error) {
        commerceLogger.info("RBACardReader: handleEmvTransactionTransportCommunicationError");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction)cardReaderTransaction;

        // Records a gateway-not-responding outcome and the listener on the transaction, so the
        // flow callbacks after the decline report that outcome.
        ECLEmvCardTransactionOutcome outcome = new ECLEmvCardTransactionOutcome.Builder()
                .error(new ECLConvergeError(ECLConvergeError.Codes.GatewayNotResponding))
                .build();
        rbaCardReaderTransaction.setOutcome(outcome);
        rbaCardReaderTransaction.setListener(listener);

        // answer the card reader with a communication error decline (8A = Z3)
        IngenicoEmvAuthorizationResponse response = new IngenicoEmvAuthorizationResponse(ECLTransactionAuthorizationResult.DECLINED_DUE_TO_COMMUNICATION_ERROR);
        response.putEmvTagValue("8A", "Z3");
        rbaCardReaderTransaction.getTransactionFlow().sendEmvAuthResponse(response);
    }

    @Override
    public void handleMagStripeTransactionOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, ECLCardTransactionOutcome outcome) {

        commerceLogger.info("RBACardReader: handleMagStripeTransactionOutcome");

        // The outcome time is formatted as a two-digit year, month and day. A missing time sends
        // null.
        String dateString = null;
        Date date = outcome.getDateTime();
        if(date != null) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
            dateString = simpleDateFormat.format(date);
        }

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction)cardReaderTransaction;

        rbaCardReaderTransaction.setOutcome(outcome);

        // An outcome whose response code has no text gets AA when approved and ND otherwise. The
        // response code object itself must not be null, because its code is read directly.
        String responseCode = responseCodeToString(outcome.getResponseCode());
        if(responseCode.isEmpty()) {
            if(outcome.isApproved()) {
                responseCode = "AA";
            }
            else {
                responseCode = "ND";
            }
        }
        // The response also carries the auth code, the device serial number and RBA transaction
        // number stored on the transaction, the account balance, and the transaction type mapped
        // as at start.
        final IngenicoAuthorizationResponse response =
                new IngenicoAuthorizationResponse(dateString, responseCode,
                                                  outcome.getAuthCode(),
                                                  rbaCardReaderTransaction.getDeviceSerialNumber(),
                                                  rbaCardReaderTransaction.getRbaTransactionNumber(),
                                                  outcome.getAccountBalance(),
                                                  toIngenicoTransactionType(rbaCardReaderTransaction.getDetails().getType()));
        response.setSurchargeStatus(outcome.getSurchargeStatus());
        rbaCardReaderTransaction.getTransactionFlow().sendAuthResponse(response);
    }

    private String responseCodeToString(ECLResponseCode responseCode) {
        String code = responseCode.getCode();

        if(code == null) {
            code = "";
        }

        return code;
    }

    @Override
    public void handleMagStripeTransactionOutcomeError(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECCError error) {

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction)cardReaderTransaction;

        listener.transactionFailedFromExternal(rbaCardReaderTransaction, error);
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(toWrapperError(error));
    }

    @Override
    public void handleEmvApplicationSelection(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECLEmvApplication emvApplication) {

        // The chosen application is passed to the flow as is. A null application is not checked
        // here.
        IngenicoEmvExtApplicationSelectionResponse response = new IngenicoEmvExtApplicationSelectionResponse(emvApplication);
        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        rbaCardReaderTransaction.getTransactionFlow().sendEmvApplicationSelectionResponse(response);
    }

    @Override
    public void handleEmvApplicationSelectionError(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECCError error) {
        commerceLogger.debug("RBACardReader: handleEmvApplicationSelectionError");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, error);
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(toWrapperError(error));

    }

    @Override
    public void handlePaymentTypeSelection(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECLPaymentType paymentType) {

        IngenicoPaymentType ingenicoPaymentType = null;

        // Null and unmapped payment types are routed to handlePaymentTypeSelectionError with an
        // invalid payment type error, which fails the transaction and ends the flow.
        if (paymentType != null) {
            switch (paymentType) {
                case DEBIT:
                    ingenicoPaymentType = IngenicoPaymentType.DEBIT;
                    break;
                case CREDIT:
                    ingenicoPaymentType = IngenicoPaymentType.CREDIT;
                    break;
                case EBT_CASH:
                    ingenicoPaymentType = IngenicoPaymentType.EBT_CASH;
                    break;
                case EBT_FOOD_STAMP:
                    ingenicoPaymentType = IngenicoPaymentType.EBT_FOOD_STAMP;
                    break;
                case STORE_CHARGE:
                    ingenicoPaymentType = IngenicoPaymentType.STORE_CHARGE;
                    break;
                case LOYALTY:
                    ingenicoPaymentType = IngenicoPaymentType.LOYALTY;
                    break;
                case PAYPAL:
                    ingenicoPaymentType = IngenicoPaymentType.PAYPAL;
                    break;
                default:
                    ingenicoPaymentType = null;
                    break;
            }
        }
        if (ingenicoPaymentType != null) {
            IngenicoExtPaymentTypeSelectionResponse response = new IngenicoExtPaymentTypeSelectionResponse(ingenicoPaymentType);
            RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
            rbaCardReaderTransaction.getTransactionFlow().sendPaymentTypeSelectionResponse(response);
        }
        else {
            handlePaymentTypeSelectionError(listener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInvalidPaymentType));
        }
    }

    @Override
    public void handlePaymentTypeSelectionError(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECCError error) {
        commerceLogger.debug("RBACardReader: handlePaymentTypeSelectionError");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, error);
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(toWrapperError(error));
    }

    @Override
    public void handleAccountTypeSelection(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECLAccountType accountType) {

        IngenicoAccountType ingenicoAccountType = null;
        // Only checking and savings are accepted. Null and other types are routed to
        // handleAccountTypeSelectionError with an invalid account type error.
        if (accountType != null) {
            switch (accountType) {
                case CHECKING:
                    ingenicoAccountType = IngenicoAccountType.CHECKING;
                    break;
                case SAVINGS:
                    ingenicoAccountType = IngenicoAccountType.SAVINGS;
                    break;
                default:
                    ingenicoAccountType = null;
                    break;
            }
        }

        if (ingenicoAccountType != null) {
            IngenicoExtAccountTypeSelectionResponse response = new IngenicoExtAccountTypeSelectionResponse(ingenicoAccountType);
            RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
            rbaCardReaderTransaction.getTransactionFlow().sendAccountTypeSelectionResponse(response);
        }
        else {
            handleAccountTypeSelectionError(listener, cardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInvalidAccountType));
        }
    }

    @Override
    public void handleAccountTypeSelectionError(final StateMachineTransactionStateListener listener, final CardReaderTransaction cardReaderTransaction, final ECCError error) {
        commerceLogger.debug("RBACardReader: handleAccountTypeSelectionError");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, error);
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(toWrapperError(error));
    }

    @Override
    public void cancelTransactionWaitingForStartOnCardReader(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction) {
        commerceLogger.info("RBACardReader: cancelTransactionWaitingForStartOnCardReader");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;

        // A cancel before the card reader starts reports the transaction canceled, completes, and
        // then ends the flow with the general error.
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);

    }

    @Override
    public void cancelTransactionWaitingOnBinLookupOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, boolean cancelWithoutWaitingForResponse) {
        commerceLogger.info("RBACardReader: cancelTransactionWaitingOnBinLookupOutcome");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;

        // Same sequence for a cancel while the extra charge lookup outcome is pending.
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
        listener.completed();
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);
    }
    @Override
    public void cancelTransactionWaitingOnEmvOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, boolean cancelWithoutWaitingForResponse) {
        commerceLogger.info("RBACardReader: cancelTransactionWaitingOnEmvOutcome");

        // Delegates to cancelWaitingTransaction, which reuses a decision cached by
        // canCancelTransactionWaitingOnMagStripeOutcome if one exists.
        cancelWaitingTransaction(listener, cardReaderTransaction, cancelWithoutWaitingForResponse);
    }

    @Override
    public void cancelTransactionWaitingOnMagStripeOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, boolean cancelWithoutWaitingForResponse) {
        commerceLogger.info("RBACardReader: cancelTransactionWaitingOnMagStripeOutcome");

        cancelWaitingTransaction(listener, cardReaderTransaction, cancelWithoutWaitingForResponse);
    }

    @Override
    public boolean canCancelTransactionWaitingOnMagStripeOutcome(CardReaderTransaction cardReaderTransaction, boolean cancelWithoutWaitingForResponse) {

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        // Asks the flow how it would cancel right now. Any decision other than unableToCancel is
        // cached, so the following cancel acts on the same decision instead of asking again.
        // unableToCancel is not cached and returns false.
        DefaultTransactionFlow.CancelAction ca = rbaCardReaderTransaction.getTransactionFlow().doWhatWithCancel(cancelWithoutWaitingForResponse);

        if(ca != DefaultTransactionFlow.CancelAction.unableToCancel) {
            cancelAction = ca;
            return true;
        }

        return false;
    }

    private void cancelWaitingTransaction(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, boolean cancelWithoutWaitingForResponse) {

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;

        // Uses the cached decision when there is one, otherwise asks the flow now.
        if(this.cancelAction == null) {
            this.cancelAction = rbaCardReaderTransaction.getTransactionFlow().doWhatWithCancel(cancelWithoutWaitingForResponse);
        }

        // unableToCancel: nothing is reported and the flow keeps running. Only the log records
        // that the cancel was dropped.
        if( DefaultTransactionFlow.CancelAction.unableToCancel == this.cancelAction) {
            commerceLogger.info("RBACardReader.cancelMaybe eats it");
        }
        else {
            // cancelSignature: the transaction finishes with an empty signature and is reported
            // completed with its outcome, so the authorization stands.
            if( DefaultTransactionFlow.CancelAction.cancelSignature == this.cancelAction) {
                commerceLogger.info("RBACardReader: cancelMaybe cancel sig");
                ECLCardTransactionOutcome outcome = rbaCardReaderTransaction.getOutcome();

                listener.signatureProvided(cardReaderTransaction, outcome, ECLSignatureData.createEmpty());
                listener.transactionCompleted(cardReaderTransaction, outcome);
            }
            else {
                // cancelTransaction reports a canceled failure, and so does any unexpected action
                // after an error log.
                if( DefaultTransactionFlow.CancelAction.cancelTransaction != this.cancelAction) {
                    commerceLogger.error("RBACardReader: CancelAction Insanity {}", this.cancelAction);
                }
                commerceLogger.info("RBACardReader: cancelMaybe blow it out");
                listener.transactionFailedFromExternal(rbaCardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
            }
            // In both handled cases, the flow ends before the listener completes.
            rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);
            listener.completed();
        }
        // Cleared in every case, so a later cancel asks the flow again.
        this.cancelAction = null;
    }

    @Override
    public void cancelTransactionAfterEmvAuthorization(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction) {
        commerceLogger.info("RBACardReader: cancel after emv auth");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        ECLCardTransactionOutcome outcome = rbaCardReaderTransaction.getOutcome();

        // An approved EMV outcome is reversed. Then an empty signature is reported, the flow ends,
        // and the transaction is reported completed with the possibly reversed outcome.
        if (outcome instanceof ECLEmvCardTransactionOutcome) {
            ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome )outcome;
            if (ECLTransactionAuthorizationResult.isApproved(outcome.getAuthorizationResult())) {
                emvOutcome.reverse();
            }
        }

        listener.signatureProvided(cardReaderTransaction, outcome, ECLSignatureData.createEmpty());
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);
        listener.transactionCompleted(cardReaderTransaction, outcome);
        listener.completed();
    }

    @Override
    public void cancelTransactionAfterEmvAuthorizationWithOutcome(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction, ECLTransactionOutcome outcome) {
        commerceLogger.info("RBACardReader: cancel after emv auth with OutcomeProvided");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;

        // The outcome supplied by the caller is passed through unchanged, with no reversal done
        // here.
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);
        listener.transactionCompleted(cardReaderTransaction, outcome);
        listener.completed();
    }

    @Override
    public void cancelEmvApplicationSelection(StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction) {
        commerceLogger.info("RBACardReader: cancelEmvApplicationSelection");

        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        // Ends the flow before notifying the listener, which is the reverse of the order used by
        // the other error handlers.
        rbaCardReaderTransaction.getTransactionFlow().endTransactionWithError(IngenicoRbaWrapperError.GeneralError.GeneralError);
        listener.transactionFailedFromExternal(rbaCardReaderTransaction, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
        listener.completed();
    }

    @Override
    public void retrieveCardData(final CardReaderStateMachine.RetrieveCardDataStateListener listener, final EnumSet<ECLCardEntryType> cardEntries)
    {
        commerceLogger.info("RBACardReader: retrieveCardDataOnCardReader");

        // Works outside a transaction flow. A one-shot operations listener converts the first card
        // read using the current terminal configuration, and the read request is posted to the
        // dispatcher only after the listener is in place.
        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onCardReadDataAvailable(IngenicoCardData ingenicoCardData) {
                ECLMagStripeCardData eclMagStripeCardData = toMagStripeCardData(ingenicoCardData, rbaWrapper.getTerminalConfiguration());
                listener.providedMagStripeCardData(eclMagStripeCardData);
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onCardReadFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) { onCardReadFailure(error); }
        });

        dispatcher.postRunnable(() -> {
            IngenicoCardReadRequest request = new IngenicoCardReadRequest();

            // Manual entry excludes every other mode: when it is requested, the other entry types
            // in the set are not enabled.
            if(cardEntries.contains(ECLCardEntryType.MANUALLY_ENTERED)) {
                request.enableManualEntry(true);
            }
            else {
                if (cardEntries.contains(ECLCardEntryType.SWIPE)) {
                    request.enableSwipe(true);
                }
                if (cardEntries.contains(ECLCardEntryType.MSD_PROXIMITY)) {
                    request.enableMsdProximity(true);
                }
                if (cardEntries.contains(ECLCardEntryType.EMV_CONTACT)) {
                    request.enableChipContact(true);
                }
                if (cardEntries.contains(ECLCardEntryType.EMV_PROXIMITY)) {
                    request.enableChipProximity(true);
                }
            }

            commerceLogger.info("RBACardReader: calling rba wrapper startCardRead");
            // Language selection is always forbidden on this read.
            request.setForbidLanguageSelection(true);
            rbaWrapper.startCardRead(request);
        });
    }

    @Override
    public void cancelRetrieveCardData(CardReaderStateMachine.RetrieveCardDataStateListener listener) {
        commerceLogger.info("RBACardReader: cancelRetrieveCardData");

        // not supported at wrapper level
        listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
    }

    @Override
    public void retrievePin(final CardReaderStateMachine.RetrievePinStateListener listener, final ECLMagStripeCardData cardData) {

        commerceLogger.info("RBACardReader: retrievePinOnCardReader");

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onPinEntryDataAvailable(ECLCardReaderPin pinResult) {
                listener.providedPin(pinResult);
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onPinEntryFailure(ECLCommerceError error)
            {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) { onPinEntryFailure(error); }
        });

        dispatcher.postRunnable(() -> {
            IngenicoPinEntryRequest request = new IngenicoPinEntryRequest();
            // The masked PAN from the card data is sent as the account number for the PIN prompt.
            request.setAccountNumber(cardData.getMaskedPan());
            rbaWrapper.startPinEntry(request);
        });
    }

    @Override
    public void retrieveSignature(final CardReaderStateMachine.RetrieveSignatureStateListener listener) {

        commerceLogger.info("RBACardReader: retrieveSignatureOnCardReader");

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onSignatureCaptureDataAvailable(ECLSignatureData signature) {
                listener.providedSignature(signature);
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onSignatureCaptureFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onSignatureCaptureFailure(error);
            }
        });

        dispatcher.postRunnable(() -> {
            // Checked on the dispatcher thread. cardReaderAttributes must already be set by a
            // connect or a full attribute query.
            if (!cardReaderAttributes.isCapableOfSignature()) {
                commerceLogger.error("RBACardReader: retrieve signature - Not Supported");
                listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
                return;
            }

            rbaWrapper.startSignatureCapture();
        });
    }

    /**
     * Both refund kinds map to RETURN. Every type not listed, including sale, maps to SALE.
     */
    private IngenicoTransactionType toIngenicoTransactionType(ECLTransactionType transactionType) {
        switch(transactionType) {
            case STANDALONE_REFUND:
            case LINKED_REFUND:
                return IngenicoTransactionType.RETURN;
            case MONEY_TRANSFER_OCT:
                return IngenicoTransactionType.MONEY_TRANSFER_OCT;
            case BALANCE_INQUIRY:
                return IngenicoTransactionType.BALANCE_INQUIRY;
            case VOID:
                return IngenicoTransactionType.VOID;
            default:
                return IngenicoTransactionType.SALE;
        }
    }

    @Override
    public void confirmAmount(final CardReaderStateMachine.ConfirmAmountStateListener listener, final ECLMoney amount, final ECLTransactionType transactionType, final boolean resetCardReader) {

        commerceLogger.info("RBACardReader: confirmAmountOnCardReader, totalInMinorUnits = {}, currencyCode = {}, transactionType = {}, resetCardReader = {}",
                amount.getAmount(),
                amount.getCurrencyCode().toString(),
                transactionType.toString(),
                resetCardReader);

        // As with the other device operations, the listener is registered before the request is
        // posted, and it unregisters itself on the first result or failure. onError is routed to
        // the failure path.
        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onConfirmAmount(boolean accepted) {
                listener.providedResult(accepted);
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onConfirmAmountFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onConfirmAmountFailure(error);
            }
        });

        // The final amount, the mapped transaction type and the reset flag go into one
        // verification request.
        dispatcher.postRunnable(() -> {
            IngenicoAmountVerificationRequest request = new IngenicoAmountVerificationRequest();
            request.setFinalAmount(amount);
            request.setTransactionType(toIngenicoTransactionType(transactionType));
            request.setResetCardReader(resetCardReader);
            rbaWrapper.startAmountVerification(request);
        });
    }

    @Override
    public void showForm(final StateMachineStateListener listener, final ECLCardReaderInterface.Form form)
    {
        commerceLogger.info("RBACardReader: showFormOnCardReader, form = {}", form.toString());

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onFormShown(ECLCardReaderInterface.Form form) {
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onShowFormError(ECLCardReaderInterface.Form form, ECLCommerceError error){
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onShowFormError(form, error);
            }
        });

        dispatcher.postRunnable(() -> {
            // A form without a predefined message fails the operation as unsupported before any
            // request is sent.
            IngenicoPredefinedMessageType rbaForm = toPredefinedMessageType(form);
            if (rbaForm == null) {
                listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderUnsupportedFeature));
                return;
            }
            IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
            request.setPredefinedMessageType(rbaForm);
            rbaWrapper.showPredefinedMessage(request);
        });
    }

    @Override
    public void updateKeys(final CardReaderStateMachine.UpdateKeysStateListener listener, final List<ECLPublicKeyData> keysData, final String emvKeyDate) {

        commerceLogger.info("RBACardReader: updateKeysOnCardReader");

        // A temporary update listener turns only the EMV key reboot into progress. It is removed
        // together with the operations listener on completion or failure.
        RBAUpdateListener rbaKeysUpdateListener = new RBAUpdateListener() {
            @Override
            public void onDeviceRebootAfterFenterioUpdate() {}
            @Override
            public void onDeviceRebootAfterEMVKeyUpdate() {
                listener.progress(ECLTransactionProgress.EMV_KEY_UPDATE_REBOOT);
            }
            @Override
            public void onDeviceRebootAfterFirmwareUpdate() {}
            @Override
            public void onDeviceUpdateStarting(ECLCommerceCardReaderUpdateType type) {}
            @Override
            public void onDeviceUpdateFailure(ECLCommerceError ingenicoRbaWrapperError) {}
            @Override
            public void onDeviceUpdateSuccess() {}
        };
        updateListener.addUpdateListener(rbaKeysUpdateListener);
        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onKeysUpdateCompleted(ECLCardReaderKeysResult keysResult) {
                listener.updatedKeys(keysResult);
                listener.completed();
                operationsListener.removeTransactionListener(this);
                updateListener.removeUpdateListener(rbaKeysUpdateListener);
            }

            @Override
            public void onKeysUpdateFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
                updateListener.removeUpdateListener(rbaKeysUpdateListener);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onKeysUpdateFailure(error);
            }
        });

        dispatcher.postRunnable(() -> {

            IngenicoKeysUpdateRequest request = new IngenicoKeysUpdateRequest();
            List<IngenicoPublicKeyData> keys = new ArrayList<>();

            // Each commerce key is copied field by field into the Ingenico key type. An empty list
            // sends a request with no keys but still with the key date.
            for (ECLPublicKeyData key: keysData)
            {
                String rId = key.getrId();
                String hashId = key.getHashId();
                String cAPublicKeyIndex = key.getcAPublicKeyIndex();
                String digitalSignatureId = key.getDigitalSignatureId();
                String cAPublicKey = key.getcAPublicKey();
                String cAPublicKeyLength = key.getcAPublicKeyLength();
                String exponent = key.getExponent();
                String checkSum = key.getCheckSum();

                IngenicoPublicKeyData newKey = new IngenicoPublicKeyData(rId, hashId, cAPublicKeyIndex, digitalSignatureId, cAPublicKey, cAPublicKeyLength, exponent, checkSum);
                keys.add(newKey);

            }

            request.setEmvKeyDate(emvKeyDate);
            request.setKeys(keys);
            rbaWrapper.startKeysUpdate(request);
        });
    }

    @Override
    public void refreshStatus(final CardReaderStateMachine.DeviceStatusStateListener listener)
    {
        commerceLogger.info("RBACardReader: refreshStatus");

        operationsListener.addTransactionListener(new RBATransactionListener() {
            @Override
            public void onDeviceStatusCompleted(CardReaderDeviceStatus cardReaderConnectionStatus) {
                listener.providedDeviceStatus(cardReaderConnectionStatus);
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onDeviceStatusFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onDeviceStatusFailure(error);
            }
        });
        // Only the refresh call is posted. Its result arrives through the registered status
        // listener.
        dispatcher.postRunnable(rbaWrapper::refreshStatus);
    }

    @Override
    public ECLLanguageInformation setCurrentLanguage(ECLLanguageInformation language) {
        // The wrapper's answer goes through the fallback mapping before it is returned.
        return ECLLanguageUtils.getFallbackLanguage(rbaWrapper.setCurrentLanguage(language));
    }

    @Override
    public ECLLanguageInformation resetCurrentLanguage(){
        return ECLLanguageUtils.getFallbackLanguage(rbaWrapper.resetCurrentLanguage());
    }

    @Override
    public void currentLanguageNotNeededAnymore() {
        rbaWrapper.currentLanguageNotNeededAnymore();
    }

    @Override
    public void calculateMacValue(final ECLMacValueData.MacType macType, final ECCSensitiveData macData, final boolean isDataPreEncoded, final CardReaderStateMachine.CalculateMacValueStateListener listener)
    {
        // The MAC input is never logged; a placeholder stands in its place.
        commerceLogger.info("RBACardReader: calculateMacValue, macType = {}, macData = {}, isDataPreEncoded = {}", macType.toString(), "***", isDataPreEncoded);

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onCalculateMacValueCompleted(ECLMacValueData macValueData) {
                listener.calculatedMacValue(macValueData);
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onCalculateMacValueFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onCalculateMacValueFailure(error);
            }
        });

        dispatcher.postRunnable(() -> {

            // The raw form of the sensitive data is what reaches the wrapper. isDataPreEncoded
            // tells the wrapper whether that data is already encoded.
            IngenicoMacValueCalculationRequest request = new IngenicoMacValueCalculationRequest(macData.getDataInRawForm(), isDataPreEncoded);
            rbaWrapper.startMacValueCalculation(request);
        });
    }

    @Override
    public void validateMacValue(ECLMacValueData.MacType macType, ECCSensitiveData macData, boolean isDataPreEncoded, ECCSensitiveData originalMacValue, final CardReaderStateMachine.ValidateMacValueStateListener listener)
    {
        commerceLogger.info("RBACardReader: validateMacValue, macType = {}, macData = {}, originalMacValue = {}", macType, "***", "***");

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onCalculateMacValueCompleted(ECLMacValueData macValueData) {
                // Compares the freshly calculated MAC with the expected one, then reports the
                // match and completes.
                boolean matches = macValuesMatch(macValueData, originalMacValue);
                listener.validatedMacValue(matches);
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onCalculateMacValueFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onCalculateMacValueFailure(error);
            }
        });

        dispatcher.postRunnable(() -> {

            // the wrapper has no MAC validation request; the MAC is calculated over the data and compared with the original MAC
            IngenicoMacValueCalculationRequest request = new IngenicoMacValueCalculationRequest(macData.getDataInRawForm(), isDataPreEncoded);
            rbaWrapper.startMacValueCalculation(request);
        });

    }

    /**
     * Returns false when the calculated data, its MAC or the expected value is missing, or when
     * the expected text is blank. Otherwise both values are trimmed, uppercased with the US locale
     * and compared as UTF-8 bytes, so " ab12 " matches "AB12".
     */
    private static boolean macValuesMatch(ECLMacValueData calculated, ECCSensitiveData expected) {
        if (calculated == null || calculated.getMacValue() == null || expected == null) {
            return false;
        }
        String calculatedMac = calculated.getMacValue().getData();
        String expectedMac = expected.getData();
        if (calculatedMac == null || expectedMac == null || expectedMac.trim().isEmpty()) {
            return false;
        }
        return MessageDigest.isEqual(calculatedMac.trim().toUpperCase(Locale.US).getBytes(utf8Charset),
                expectedMac.trim().toUpperCase(Locale.US).getBytes(utf8Charset));
    }

    @Override
    public void loadSessionKeys(final List<ECLSessionKey> sessionKeys, final CardReaderStateMachine.LoadSessionKeysStateListener listener)
    {
        commerceLogger.info("RBACardReader: loadSessionKeys, mac = {}, pin = {}", "***", "***");
        commerceLogger.debug("RBACardReader: loadSessionKeys, mac = {}, pin = {}", "***", "***");

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onLoadSessionKeysCompleted() {
                listener.loadedSessionKeys();
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onLoadSessionKeysFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onLoadSessionKeysFailure(error);
            }
        });

        dispatcher.postRunnable(() -> {

            String macSessionKey = null;
            String pinSessionKey = null;

            // Only Canada MAC and PIN keys are picked. If the list holds several keys of one type,
            // the last one wins, and a missing type is sent as null, so a list with only a PIN key
            // sends a null MAC key.
            for(ECLSessionKey sessionKey : sessionKeys) {
                if (sessionKey.getSessionKeyType() == ECLSessionKeyType.CANADA_MAC) {
                    macSessionKey = sessionKey.getSessionKey().getData();
                }
                else if (sessionKey.getSessionKeyType() == ECLSessionKeyType.CANADA_PIN) {
                    pinSessionKey = sessionKey.getSessionKey().getData();
                }
            }

            IngenicoSessionKeysLoadRequest request = new IngenicoSessionKeysLoadRequest(macSessionKey, pinSessionKey);
            rbaWrapper.loadSessionKeys(request);
        });
    }

    @Override
    public void setDailyRebootTime(final ECLTime rebootTime, final StateMachineStateListener listener) {

        // invalid time
        if (rebootTime != null && (rebootTime.getHour() < 0 || rebootTime.getHour() > 23 || rebootTime.getMinute() < 0 || rebootTime.getMinute() > 59)) {
            // Hours 0 to 23 and minutes 0 to 59 are accepted. A bad time fails immediately without
            // registering a listener or contacting the device, while null passes through as a
            // reset.
            listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderDailyRebootTimeInvalid));
            return;
        }

        commerceLogger.info((rebootTime != null ? "RBACardReader: setDailyRebootTimeOnCardReader" : "RBACardReader: resetDailyRebootTimeOnCardReader"));

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onSetDailyRebootTimeCompleted(boolean rebootingNow) {
                // A reader that reboots right away reports PIN pad rebooting progress before the
                // operation completes.
                if (rebootingNow) {
                    listener.progress(ECLTransactionProgress.PIN_PAD_REBOOTING);
                }
                listener.completed();
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onSetDailyRebootTimeFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onSetDailyRebootTimeFailure(error);
            }
        });

        dispatcher.postRunnable(() -> {

            String rebootTimeString;

            // a reset sets the default reboot time of 0400
            if (rebootTime != null) {
                // Both parts are zero-padded to two digits, so 7:05 becomes 0705.
                rebootTimeString = String.format(Locale.US, "%02d%02d",
                        rebootTime.getHour(),
                        rebootTime.getMinute());
            }
            else {
                rebootTimeString = String.format(Locale.US, "%02d%02d",
                        defaultRebootTime.getHour(),
                        defaultRebootTime.getMinute());
            }

            commerceLogger.info("RBACardReader: calling rba wrapper setDailyRebootTime");
            rbaWrapper.setDailyRebootTime(rebootTimeString);
        });
    }

    @Override
    public ECLTime getDailyRebootTime() {

        // The wrapper's value is returned as is; a null value is only noted in the log.
        ECLTime rebootTime = rbaWrapper.getDailyRebootTime();

        commerceLogger.info(rebootTime == null ? "RBACardReader: getDailyRebootTimeOnCardReader: reboot time is NULL" : "RBACardReader: getDailyRebootTimeOnCardReader: " + String.format(Locale.US, "%02d%02d",
                rebootTime.getHour(),
                rebootTime.getMinute()));

        return rebootTime;
    }

    @Override
    public void reset(final StateMachineStateListener listener)
    {
        commerceLogger.info("RBACardReader: reset");

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onResetDeviceStateSuccess() {
                // Success clears every registered transaction listener, not just this one, so
                // listeners of operations still pending receive no callback afterwards. Failure
                // removes only this listener.
                operationsListener.removeAllTransactionListeners();
                listener.completed();
            }

            @Override
            public void onResetDeviceStateFailure(ECLCommerceError error) {
                operationsListener.removeTransactionListener(this);
                listener.failed(error);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onResetDeviceStateFailure(error);
            }
        });

        // Called directly on the caller's thread, not posted to the dispatcher.
        rbaWrapper.resetDeviceState();
    }

    @Override
    public void reboot(final StateMachineStateListener listener) {
        commerceLogger.info("RBACardReader: reboot");

        operationsListener.addTransactionListener(new RBATransactionListener() {

            @Override
            public void onRebootDeviceStarting() {
                // The start of a reboot only unregisters this listener, and the state listener is
                // not told anything here. Only a failure reaches the state listener.
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onRebootDeviceFailure(ECLCommerceError error) {
                listener.failed(error);
                operationsListener.removeTransactionListener(this);
            }

            @Override
            public void onError(ECLCommerceError error) {
                onRebootDeviceFailure(error);
            }
        });

        rbaWrapper.rebootDevice();
    }

    private IngenicoPredefinedMessageType toPredefinedMessageType(ECLCardReaderInterface.Form form)
    {
        // Forms not listed fall out of the switch and return null, which showForm reports as
        // unsupported.
        switch (form) {
            case PROCESSING:
                return IngenicoPredefinedMessageType.PROCESSING;
            case THANK_YOU:
                return IngenicoPredefinedMessageType.THANK_YOU;
            case WAIT:
                return IngenicoPredefinedMessageType.WAIT_PLEASE;
            case APPROVED:
                return IngenicoPredefinedMessageType.TXN_APPROVED;
            case CANCELED:
                return IngenicoPredefinedMessageType.TXN_CANCELLED;
            case DECLINED:
                return IngenicoPredefinedMessageType.TXN_DECLINED;
        }

        return null;
    }

    private IngenicoRbaWrapperError toWrapperError(ECCError error) {
        // The commerce error is not inspected, so every caller ends the flow with the general
        // error.
        return IngenicoRbaWrapperError.GeneralError.GeneralError;
    }

    @Override
    public boolean isCapableOfPairing()
    {
        return false;
    }

    @Override
    public void pair(StateMachineStateListener listener)
    {
        // A null listener is ignored. Otherwise the failure is posted to the dispatcher, so the
        // listener hears about it asynchronously.
        if (listener == null) {
            return;
        }
        dispatcher.postRunnable(() -> {
            listener.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLDevicePairingNotSupported));
        });
    }

    @Override
    public void setIsProduction(boolean isProduction){

    }

    private ECLPosEntryCapability toPosEntryCapability(IngenicoTerminalConfiguration terminalConfiguration)
    {
        ECLPosEntryCapability posEntryCapability;


        // US and Canada both get dual-interface chip capability, and any other country yields
        // null. The configuration must not be null.
        ECLCountryCode terminalCountryCode = terminalConfiguration.getCountryCode();

        if(terminalCountryCode == ECLCountryCode.US) {
            posEntryCapability = ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE;
        }
        else if (terminalCountryCode == ECLCountryCode.CA) {
            posEntryCapability = ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE;
        }
        else {
            posEntryCapability = null;
        }

        return posEntryCapability;
    }

    @Override
    public void clearSessionKeys() {
        rbaWrapper.clearSessionKeys();
    }

    @Override
    public void restartCardRead(ECLCardReaderInterface.RestartCardReadReason restartCardReadReason, StateMachineTransactionStateListener listener, CardReaderTransaction cardReaderTransaction) {
        commerceLogger.info("RBACardReader: restartCardRead");

        // listener is not used here
        RBACardReaderTransaction rbaCardReaderTransaction = (RBACardReaderTransaction) cardReaderTransaction;
        // Only the POS-side surcharge change-card reason has an Ingenico counterpart. Any other
        // reason reaches the flow as null.
        IngenicoRestartCardReadReason reasonForRestartCardReadOnIngenicoDevice = null;
        if (restartCardReadReason == ECLCardReaderInterface.RestartCardReadReason.SURCHARGE_CONFIRMATION_IN_POS_CHANGE_CARD) {
            reasonForRestartCardReadOnIngenicoDevice = IngenicoRestartCardReadReason.SURCHARGE_CONFIRMATION_IN_APP_CHANGE_CARD;
        }
        rbaCardReaderTransaction.getTransactionFlow().restartCardRead(reasonForRestartCardReadOnIngenicoDevice, IngenicoRbaWrapperError.GeneralError.GeneralError);
    }

    private ECLMagStripeCardData toMagStripeCardData(IngenicoCardData ingenicoCardData, IngenicoTerminalConfiguration terminalConfiguration) {

        // Null card data gives null. Card presence is set to UNKNOWN, whereas the transaction path
        // derives it from the device's POS entry mode; the entry mode here comes from
        // toPosEntryMode.
        if (ingenicoCardData == null) {
            return null;
        }

        ECLCardEntryType cardEntryType = toCardEntryType(ingenicoCardData.getCardSource());
        ECLPosEntryCapability posEntryCapability = toPosEntryCapability(terminalConfiguration);
        ECLPosEntryMode posEntryMode = toPosEntryMode(ingenicoCardData);

        ECLMagStripeCardData cardData = new ECLMagStripeCardData(cardEntryType,
                posEntryCapability,
                posEntryMode,
                ECLTriState.UNKNOWN);

        cardData.setLastName(ingenicoCardData.getCardholderLastName());
        cardData.setFirstName(ingenicoCardData.getCardholderFirstName());
        if (ingenicoCardData.getExpirationDate() != null) {
            cardData.setExpirationDate(ingenicoCardData.getExpirationDate());
        }
        cardData.setEncryptedCombineTrack1Data(ingenicoCardData.getTrackAllEncrypted());
        cardData.setKsn(ingenicoCardData.getEncryptionKsn());
        cardData.setMaskedPan(ingenicoCardData.getPan());
        cardData.setFormatCode(ingenicoCardData.getFormatCode());
        cardData.setServiceCode(ingenicoCardData.getServiceCode());
        cardData.setFallback(ingenicoCardData.isFallback());
        cardData.setCardEncryptionFormat(ingenicoCardData.getCardEncryptionFormat());
        cardData.setTrackDataFormat(ECLTrackDataFormat.INGENICO_RBA_TRACK_GENERIC);

        return cardData;
    }

    /**
     * Tries the tags in order and returns the first known provider. A tag that is present but
     * gives a null or unknown result makes the fallback UNKNOWN, and the search continues. If no
     * tag is present the result is UNSET; if tags are present but none is recognized, it is
     * UNKNOWN. For example, when the first tag is unrecognized and the third is known, the third
     * tag's provider is returned.
     */
    private ECLEmvApplicationProviderRid determineApplicationProvider(IngenicoTlvData tlvData){
        ECLEmvApplicationProviderRid applicationProvider = ECLEmvApplicationProviderRid.UNSET;
        String tagName;
        String tagValue;
        //Try each of these tags in succession, taking the first to give a known result
        String[] tagsToEvaluate = {"4F","84", "9F06"};
        for(int i=0; i<tagsToEvaluate.length; i++){
            tagName = tagsToEvaluate[i];
            if(tlvData.getEmvTags().contains(tagName)){
                tagValue = tlvData.getEmvTagValue(tagName);
                applicationProvider = ECLEmvApplicationProviderRid.determineApplicationProviderByAid(tagValue);
                if(applicationProvider != null && applicationProvider != ECLEmvApplicationProviderRid.UNSET && applicationProvider != ECLEmvApplicationProviderRid.UNKNOWN){
                    return applicationProvider;
                }
                else {
                    applicationProvider = ECLEmvApplicationProviderRid.UNKNOWN;
                }
            }
        }
        return applicationProvider;
    }

    private void applyBypassSurcharge(RBACardReaderTransaction transaction, String bypassCreditSurcharge) {

        // Case-insensitive: y and Y both set Y. Null and every other value leave the details
        // unchanged.
        if("Y".equalsIgnoreCase(bypassCreditSurcharge)) {
            transaction.getDetails().setBypassCreditSurcharge("Y");
        }

    }

    /**
     * Null gives UNSET, so callers can switch on the result safely. Account types other than
     * checking and savings give UNKNOWN.
     */
    private static ECLAccountType toAccountType(IngenicoAccountType ingenicoAccountType) {
        ECLAccountType accountType = ECLAccountType.UNSET;
        if (ingenicoAccountType != null) {
            switch (ingenicoAccountType) {
                case CHECKING:
                    accountType = ECLAccountType.CHECKING;
                    break;
                case SAVINGS:
                    accountType = ECLAccountType.SAVINGS;
                    break;
                default:
                    accountType = ECLAccountType.UNKNOWN;
                    break;
            }
        }
        return accountType;
    }

    /**
     * Joins the processing code, the twelve-digit amount and the trace number with spaces and a
     * trailing space, then Base64-encodes that with flag value 2. Under DUKPT it appends the track
     * text before the first D, with colons as separators; otherwise it appends the whole track,
     * with exclamation marks. The amount must parse as a long, and under DUKPT the track must
     * contain a D or substring throws.
     */
    private static ECCSensitiveData buildEncodedMacData(IngenicoTerminalConfiguration terminalConfiguration, String processingCode, String authAmount, String systemTraceAuditNumber, String trackData) {
        long longAuthAmount = Long.parseLong(authAmount);
        String formattedAuthAmount = String.format("%012d", longAuthAmount);
        String macDataForEncoding = processingCode + " " + formattedAuthAmount + " " + systemTraceAuditNumber + " ";
        String encodedMacData = base64.encodeToString(macDataForEncoding.getBytes(utf8Charset), 2);

        if (terminalConfiguration != null && terminalConfiguration.getPinEncryptionMethod() == PinEncryptionMethod.DUKPT) {
            String maskedPanData = trackData.substring(0, trackData.indexOf("D"));
            return new ECCSensitiveData(String.format("%s:%s:", encodedMacData, maskedPanData));
        }
        else {
            return new ECCSensitiveData(String.format("%s!%s!", encodedMacData, trackData));
        }
    }

    /**
     * Uses the same amount formatting, so 250 becomes 000000000250. The five fields are joined by
     * single spaces with a trailing space and returned unencoded.
     */
    private static ECCSensitiveData buildMacData(String processingCode, String authAmount, String systemTraceAuditNumber, String retrievalReferenceNumber, String debitResponseCode) {
        long longAuthAmount = Long.parseLong(authAmount);
        String formattedAuthAmount = String.format("%012d", longAuthAmount);
        String macDataForEncoding = processingCode + " " + formattedAuthAmount + " " + systemTraceAuditNumber + " " + retrievalReferenceNumber + " " + debitResponseCode + " ";
        return new ECCSensitiveData(macDataForEncoding);
    }

    private static boolean isFirstGenAac(HashMap<String, String> tlvDataMap, RBACardReaderTransaction cardReaderTransaction, ECLCardEntryType cardEntryType) {
        // contactless refunds are not treated as declined
        if (cardEntryType == ECLCardEntryType.EMV_PROXIMITY && ECLTransactionType.isRefund(cardReaderTransaction.getDetails().getType())) {
            return false;
        }
        // A null or empty map, or a missing or blank cryptogram tag, counts as not AAC.
        if (tlvDataMap == null || tlvDataMap.size() == 0) {
            return false;
        }
        // cryptogram information data: "00" means AAC
        String firstGenAC = tlvDataMap.get("9F27");
        if (ECLStringUtil.isNullOrEmpty(firstGenAC, true)) {
            return false;
        }
        // Surrounding spaces are ignored, so " 00 " is an AAC, and any other value is not.
        return (firstGenAC.trim().compareTo("00") == 0);
    }

    /**
     * Runs the blocking wrapper query on a new thread and waits on a completion latch for up to
     * twenty seconds. Each call to getAttributesForInitializedCardReader builds a new task, so
     * deviceInformation belongs to that one query.
     */
    static class RetrieveIngenicoDeviceTask {
        private static final int retrieveTimeoutMillis = 20 * 1000;
        private final TaskCompletionWaiter completionLatch;
        private final IngenicoRbaWrapper wrapper;
        private IngenicoDeviceInformation deviceInformation;

        RetrieveIngenicoDeviceTask(IngenicoRbaWrapper rbaWrapper) {
            completionLatch = new TaskCompletionWaiter(commerceLogger, "RbaCardReader.RetrieveIngenicoDeviceTask");
            wrapper = rbaWrapper;
        }

        public IngenicoDeviceInformation retrieveDeviceInformation(final boolean reconnectCardReaderIfNeeded, final boolean versionInfoOnly) {
            commerceLogger.debug("RbaCardReader.RetrieveIngenicoDeviceTask enters");

            Thread thread = new Thread(() -> {
                commerceLogger.debug("RbaCardReader.RetrieveIngenicoDeviceTask starts thread");
                deviceInformation = wrapper.getDeviceInformation(reconnectCardReaderIfNeeded, versionInfoOnly);
                commerceLogger.debug("RbaCardReader.RetrieveIngenicoDeviceTask got device info");
                completionLatch.signalCompletion();
            });
            thread.start();

            // The wait is bounded by the timeout, and whatever deviceInformation holds when it
            // ends is returned, null if the helper has not finished.
            completionLatch.waitForCompletion(retrieveTimeoutMillis);

            return deviceInformation;
        }
    }

    /**
     * Callback for the asynchronous MAC step after an EMV auth request. Completion carries the
     * possibly extended TLV map, failure carries the error, and progress is forwarded to the
     * transaction listener.
     */
    private interface PostProcessEmvAuthRequestTlvDataListener {
        void onPostProcessEmvAuthRequestTlvDataCompleted(HashMap<String, String> tlvDataMap);
        void onPostProcessEmvAuthRequestTlvDataFailed(ECCError eccError);
        void onPostProcessEmvAuthRequestTlvDataProgress(ECLTransactionProgress progress);
    }

    /**
     * Callback for validating the host outcome's MAC before the EMV response is sent. Completion
     * sends the response, and failure ends the flow.
     */
    private interface PreProcessEmvTransactionOutcomeListener {
        void onPreProcessEmvTransactionOutcomeCompleted();
        void onPreProcessEmvTransactionOutcomeFailed(ECCError eccError);
        void onPreProcessEmvTransactionOutcomeProgress(ECLTransactionProgress progress);
    }
}
