/*
 * Drives a connected card reader through the RBA SDK. It connects and reconnects, sends single
 * commands such as card read, PIN, signature, amount check, reset and reboot, and runs multi-step
 * updates of firmware, the configuration bundle, the EMV contact keys and the contactless file.
 * Commands go out through RbaMessageDispatcher, and results come back asynchronously through
 * OnDemandResponseHandler, which forwards them to the operation listener. SDK connection callbacks
 * enter handleDeviceConnected and onDeviceDisconnect, where the shared configurationState and
 * connectionState decide whether to finish an update, reconnect after a daily reboot, or report a
 * plain connect or loss. isUpToDate must run before doDeviceUpdate, because it chooses the pending
 * update type that doDeviceUpdate acts on.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.PlatformInformation;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLDeviceConnectionChangeReason;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPinlessDebitPreference;
import com.fenterio.commerce.datatype.ECLTime;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.connectivity.InetConnectivitySettings;
import com.fenterio.terminal.ingenico.dto.DeviceStatusInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoAmountVerificationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoAmountVerificationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoCardReadResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceStatusResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoKeysUpdateRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoKeysUpdateResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoMacSessionKeyLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoPinEntryRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoPinEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoSessionKeysLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.models.ConfigurationState;
import com.fenterio.terminal.ingenico.models.ConnectionState;
import com.fenterio.terminal.ingenico.models.UpdateType;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.RbaMessageDispatcher;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoCardReadOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoMacSessionKeyLoadOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoMacValueCalculationOperationListener;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoSessionKeysLoadOperationListener;
import com.fenterio.terminal.ingenico.tms.IngenicoActivateFileListener;
import com.fenterio.terminal.ingenico.tms.IngenicoPclFileSharingServer;
import com.fenterio.terminal.ingenico.tms.IngenicoPclFileSharingServerListener;
import com.fenterio.terminal.ingenico.tms.PBTConfiguration;
import com.fenterio.terminal.ingenico.transaction.DefaultTransactionFlow;
import com.fenterio.terminal.ingenico.transaction.IngenicoTransactionFlowFactory;
import com.fenterio.terminal.ingenico.util.ConfigurationBundleManifest;
import com.fenterio.terminal.ingenico.util.DateTimeUtil;
import com.fenterio.terminal.ingenico.util.EmvXmlKeyUtil;
import com.fenterio.terminal.ingenico.util.MoneyFormatUtil;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;
import com.alnolix.rba_sdk.RBA_API;

import nornelin.hardware.Connections;
import nornelin.network.NetworkManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Wraps the Ingenico RBA SDK for the connected card reader.
 * Listener callbacks may arrive on SDK or scheduler threads.
 */
public class IngenicoRbaWrapper {
    private static final int retryLimit = 5;
    /**
     * scheduleReconnect stops its task on the run where the counter reaches this value. That
     * allows at most 119 connect calls, spaced by the 20-second fixed delay after the initial
     * delay.
     */
    private static final int maxReconnectAttempts = 120; // 20*120 = 40 minutes
    /**
     * Name of the contactless EMV file that is read from the card reader bundle and rewritten by
     * deployEmvContactlessConfig. It has package visibility, so other classes in the package can
     * use the same name.
     */
    static final String emvClessFileName = "EMVCLESS.XML";
    /**
     * Passed as the first timeout to RbaOperation.setTimeouts during initialization; the other two
     * timeouts are set to 0.
     */
    private static final int rbaTimeoutSeconds = 10;
    /**
     * Lead time of the first daily reboot warning. Minus the final warning time, it is also the
     * period of the two-shot warning task: 900000 - 90000 = 810000 ms.
     */
    private static final int dailyRebootWarningMillis = 15 * 60 * 1000; // 15 minutes
    /**
     * Lead time of the last warning sent before a daily reboot.
     */
    private static final int dailyRebootFinalWarningMillis = 90 * 1000; // 90 seconds
    /**
     * Used both for the local file sharing server and for the PBT file that points the reader at
     * that server, so the two ends always agree on the port.
     */
    private static final int fileSharingPort = 12001;
    /**
     * Timeout given to IngenicoPclFileSharingServer when firmware is shared over the network to a
     * UPP reader.
     */
    private static final long fileSharingTimeoutMillis = 120000;

    /**
     * These flags are static, so every wrapper instance in the process shares them. rebooting is
     * raised before a reboot command or a firmware reboot, and onDeviceDisconnect reads it to tell
     * an update reboot from a lost reader. handleDeviceConnected clears it again.
     */
    private static boolean rebooting;
    /**
     * Set while a firmware upgrade runs. isUpToDate skips its firmware version check while the
     * flag is set, and applyBaselineBundle receives its value.
     */
    private static boolean firmwareUpgradeInProgress;
    /**
     * Set from the constructor argument. It selects the SDK platform, keeps the transformer access
     * attributes off on Android, and gates both the network firmware path and
     * disconnectAndConnectPinPad.
     */
    private static boolean platformAndroid;

    private static final Logger logger = LoggerFactory.getLogger(IngenicoRbaWrapper.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    // @formatter:off
    private static String aidPrimary = " A0 00 00 00 98 08 40 ";
    private static String aidSecondary = " A0 00 00 00 04 22 03 ";
    private static String aidTertiary = " A0 00 00 01 52 40 10 ";
    private static String aidQuaternary = " A0 00 00 03 33 01 01 08 ";
    private static String aidQuinary = " A0 00 00 06 20 06 20 ";
    /**
     * Each entry is passed unchanged to EmvXmlKeyUtil.findCvmLimitNode by applyPinlessDebitAmount.
     * An entry whose node is not found leaves that limit untouched.
     */
    private static String[] commonDebitAids = { aidPrimary, aidSecondary, aidTertiary, aidQuaternary, aidQuinary };
    // @formatter:on

    private UpdateType pendingUpdateType;
    /**
     * Run counter of the current reconnect task. It is reset to 0 when a task is scheduled and
     * again when the task gives up.
     */
    private int reconnectAttempts;

    /**
     * Created on the first scheduleReconnect with one thread and the remove-on-cancel policy, then
     * reused for all later reconnects.
     */
    private ScheduledExecutorService reconnectExecutor;
    /**
     * Set by createDefaultTransactionFlow. OnDemandResponseHandler and
     * markTransactionPreparationResponseReceived forward to it and do nothing while it is null.
     */
    private DefaultTransactionFlow transactionFlow;
    /**
     * Pending warning task. It is cancelled whenever warnings are rescheduled, and the repeating
     * variant also cancels itself after its final warning.
     */
    private ScheduledFuture<?> dailyRebootFuture;
    private ScheduledExecutorService dailyRebootExecutor;
    /**
     * Tells the repeating warning task whether its next run sends the first warning (15 minutes)
     * or the final one (90 seconds).
     */
    private boolean dailyRebootWarningSent;
    private IngenicoRbaWrapperDailyRebootNotificationListener dailyRebootNotificationListener;
    /**
     * Set when a reboot is expected to be a daily one: after setDailyRebootTime, or when a
     * disconnect falls inside the reboot window. handleDeviceConnected consumes it to schedule the
     * next warnings and to tag the connect reason. It is volatile because SDK callback threads and
     * the reconnect thread read it.
     */
    private volatile boolean dailyRebootPending;

    /**
     * Settings of the last findDevice call or device selection. They are used for reconnects, for
     * the reconnect delays and for the IP-specific branches.
     */
    private ConnectivitySettings connectivitySettings;

    /**
     * Non-null only during discovery. While it is set, deviceFound records each device for the
     * listener instead of selecting it. A successful connect(deviceName) clears it.
     */
    private RbaDeviceFindListener deviceFindListener;
    /**
     * Created once in initializeRbaOperation. It feeds SDK events to OnDemandResponseHandler and
     * is handed to every transaction flow factory this wrapper creates.
     */
    private IngenicoEventCallbackHandler rbaEventHandler;

    private IngenicoRbaWrapperConnectionListener connectionListener;
    private IngenicoRbaWrapperOperationListener operationListener;
    private IngenicoRbaWrapperUpdateListener updateListener;
    /**
     * Built when the new keys file has been deployed. handleDeviceConnected reports it once the
     * reader returns in the UPDATE_KEY state, then clears it.
     */
    private IngenicoKeysUpdateResponse keysUpdateResponse;
    private IngenicoConfigurationHelper configurationHelper;
    /**
     * Created once and kept, so repeated SDK initialization registers the same callback object.
     */
    private RbaOperation.ConnectionNotification connectionNotification;
    private String bluetoothName;

    /**
     * Maps a device name to the settings that were active when that device was found. deviceFound
     * fills the map and connect(deviceName) reads it and then clears it.
     */
    private Map<String, ConnectivitySettings> discoveredDeviceSettings = new HashMap<>();
    private final IngenicoRequestBuilder authorizationRequestFactory = new IngenicoRequestBuilder();
    private final IngenicoDeviceInformationFactory deviceInformationFactory = new IngenicoDeviceInformationFactory();

    /**
     * Becomes DISCONNECTED_UPDATING when the reader drops during an update reboot.
     * handleDeviceConnected then finishes the update instead of reporting a plain connect.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Update stage. It is OUT_OF_DATE after isUpToDate finds work, one of UPDATE_SHORT,
     * UPDATE_LONG, UPDATE_KEY or UPDATE_FIRMWARE_NOT_ACTIVATED while an update runs, and
     * UP_TO_DATE or UNKNOWN when an update ends.
     */
    private ConfigurationState configurationState = ConfigurationState.UNKNOWN;
    private final AtomicInteger connectCancelCount = new AtomicInteger(0);

    /**
     * Set when a language revert is deferred because a card is inserted. The next card-removed
     * event clears it and reverts the language.
     */
    private boolean emvCardInserted = false;

    private final Semaphore deviceDiscoverySemaphore = new Semaphore(0);

    /**
     * Cleared while PIN entry is on screen. While it is false, refreshStatus fails, the public
     * getDeviceInformation overloads return the cached value, and setCurrentLanguage changes
     * nothing on the reader.
     */
    private volatile boolean statusRefreshAllowed = true;

    private ScheduledFuture<?> reconnectFuture = null;

    /**
     * Request of the amount verification in progress. handleFormEntryResult reads its reset flag
     * and then clears it.
     */
    private IngenicoAmountVerificationRequest amountVerificationRequest = null;

    private final Connections nornelinConnections;
    private final NetworkManager nornelinNetworkManager;
    /**
     * When false, connects and disconnects are not reported to the connection listener, and no
     * ready-to-start command is sent on connect.
     */
    private volatile boolean allowConnectionNotifications;

    public IngenicoRbaWrapper(Connections nornelinConnections, boolean isAndroid,
            IngenicoTerminalConfiguration configuration, NetworkManager nornelinNetworkManager)
            throws IngenicoRbaInitializationException {
        this.nornelinConnections = nornelinConnections;
        this.nornelinNetworkManager = nornelinNetworkManager;
        // This is a static field, so the most recently constructed wrapper decides the platform
        // for every static reader of the flag.
        platformAndroid = isAndroid;
        allowConnectionNotifications = true;
        // The helper must exist before applyTerminalConfiguration, which calls into it. SDK
        // initialization runs last and throws IngenicoRbaInitializationException when the SDK
        // reports an error.
        initializeConfigurationHelper();
        applyTerminalConfiguration(configuration);
        initializeWrapper();
    }

    /**
     * PIN entry steps block status refresh, so no status query competes with the PIN screen. Any
     * other step lifts the block again.
     */
    public void actUponEmvTransactionStep(IngenicoEmvTransactionStep transactionStep) {
        switch (transactionStep) {
        case OFFLINE_PIN_ENTRY:
        case ONLINE_PIN_ENTRY:
            statusRefreshAllowed = false;
            break;
        default:
            if (!statusRefreshAllowed) {
                statusRefreshAllowed = true;
            }
            break;
        }
    }

    public void enableRefreshStatus() {
        statusRefreshAllowed = true;
    }

    public static boolean isPlatformAndroid() {
        return platformAndroid;
    }

    public ECLTriState doesConnectedDeviceSupportPinCvm() {
        return IngenicoConfigurationHelper.getInstance().doesDeviceSupportPinCvm(this);
    }

    private static boolean isFirmwareUpgradeInProgress() {
        return firmwareUpgradeInProgress;
    }

    private static void setFirmwareUpgradeInProgress(boolean isFirmwareUpgradeInProgress) {
        firmwareUpgradeInProgress = isFirmwareUpgradeInProgress;
    }

    public void setWrapperOperationListener(IngenicoRbaWrapperOperationListener listener) {
        operationListener = listener;
    }

    public void setWrapperConnectionListener(IngenicoRbaWrapperConnectionListener listener) {
        connectionListener = listener;
    }

    public void setWrapperUpdateListener(IngenicoRbaWrapperUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Stores the server configuration. When a reader is connected, a changed default language is
     * pushed to it, and the contactless file is deployed if its pinless debit amount differs from
     * the server's. A null argument maps to UNSET language and country.
     */
    public void setTerminalConfiguration(IngenicoTerminalConfiguration terminalConfig) {
        configurationHelper.setTerminalConfigurationFromServer(terminalConfig);
        if (CardReaderConnection.INSTANCE.isConnected()) {
            IngenicoTerminalConfiguration config = configurationHelper.getTerminalConfiguration();
            ECLLanguageCode languageCode = (terminalConfig != null) ? terminalConfig.getDefaultLanguageCode() : ECLLanguageCode.UNSET;
            // A language command is sent only when the default actually differs. The reader may
            // answer with a different code than requested, and that answer is what gets stored.
            if (config.getDefaultLanguageCode() != languageCode) {
                ECLCountryCode countryCode = (terminalConfig != null) ? terminalConfig.getCountryCode() : ECLCountryCode.UNSET;
                languageCode = IngenicoRbaVariables.setDefaultCardReaderLanguage(this, languageCode, countryCode);
                config.setDefaultLanguageCode(languageCode);
            }
            // false: this runs outside a bundle update, so a needed contactless change sets its
            // own update state and reboots the reader on success.
            deployEmvContactlessConfig(getEmvContactlessUpdateType(), false);
        }
    }

    /**
     * Only V4 readers accept a daily reboot time. When the helper reports a change, the reader is
     * rebooted at once, and dailyRebootPending makes the reconnect schedule the next warnings. A
     * ParseException leaves the time unchanged. operationListener must be set before this is
     * called.
     */
    public void setDailyRebootTime(String timeStr) {
        IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
        if (deviceInformation == null || !deviceInformation.isV4Device()) {
            commerceLogger.debug("[INGENICO] Wrapper :: setDailyRebootTime - not supported");
            operationListener.onSetDailyRebootTimeFailure(IngenicoRbaWrapperError.SetDailyRebootTimeError.RebootTimeNotSupportedForDevice);
            return;
        }

        try {
            commerceLogger.debug("[INGENICO] Wrapper :: setDailyRebootTime - setting to: {}", timeStr);
            boolean rebootTimeUpdated = configurationHelper.setDailyRebootTime(this, timeStr);
            if (rebootTimeUpdated) {
                dailyRebootPending = true;
                operationListener.onSetDailyRebootTimeSuccess(true);
                rebootDevice();
            } else {
                commerceLogger.debug("[INGENICO] Wrapper :: setDailyRebootTime - reboot time already set");
                operationListener.onSetDailyRebootTimeSuccess(false);
            }
        } catch (ParseException e) {
            commerceLogger.debug("[INGENICO] Wrapper :: setDailyRebootTime - failed to parse time; reboot time not changed");
            operationListener.onSetDailyRebootTimeFailure(IngenicoRbaWrapperError.SetDailyRebootTimeError.RebootTimeInvalid);
        }
    }

    /**
     * Returns the milliseconds until the next daily reboot, or -1 when the reader is not V4, no
     * time is configured, or parsing fails. The server time takes precedence. A blank or "0"
     * server value falls back to the time read from the reader, and a blank or "0" result there
     * means there is no reboot.
     */
    private long getDailyRebootDifferenceMillis() {
        final IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
        if (deviceInformation == null || !deviceInformation.isV4Device()) {
            return -1;
        }

        String rebootTime = null;
        IngenicoTerminalConfiguration terminalConfig = configurationHelper.getTerminalConfiguration();
        if (terminalConfig != null) {
            rebootTime = terminalConfig.getCardReaderDailyRebootTime();
            if (!StringUtil2.isNotBlank(rebootTime) || rebootTime.trim().equals("0")) {
                rebootTime = configurationHelper.getDailyRebootTime(this);
            }
        }

        if (!StringUtil2.isNotBlank(rebootTime) || rebootTime.trim().equals("0")) {
            return -1;
        }
        // For example, "0400" becomes "040000".
        rebootTime += "00"; // stored as "HHmm"; compared as "HHmmss"
        // The reader's own clock is the reference here, not the host clock.
        String currentTime = IngenicoRbaVariables.getTerminalTime(this);

        try {
            return DateTimeUtil.diffWithinDay(rebootTime, currentTime, "HHmmss");
        } catch (ParseException e) {
            commerceLogger.debug("[INGENICO] Wrapper :: getDailyRebootTimeDifference - failed to parse time");
            return -1;
        }
    }

    /**
     * Turns the remaining time into a host clock time by adding the difference to now and rounding
     * up to a whole minute. For example, 10:14:30 plus 45 min 10 s gives 10:59:40, which rounds to
     * 11:00. Returns null when no reboot is known.
     */
    public ECLTime getDailyRebootTime() {
        long diffMillis = getDailyRebootDifferenceMillis();
        commerceLogger.debug("[INGENICO] Wrapper :: getDailyRebootTime - daily reboot in {} ms", diffMillis);

        if (diffMillis < 0) {
            return null;
        }

        Calendar instance = Calendar.getInstance();
        Date now = instance.getTime();
        Date rebootDate = DateTimeUtil.roundUpToMinute(new Date(now.getTime() + diffMillis));
        instance.setTime(rebootDate);

        return new ECLTime(instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE));
    }

    public ConnectivitySettings getCurrentConnectivitySettings() {
        return connectivitySettings;
    }

    public void setFindDevicesListener(RbaDeviceFindListener listener) {
        deviceFindListener = listener;
    }

    /**
     * Selects a device reported during discovery. On success, the found-device map and the
     * discovery listener are dropped, which ends discovery. An unknown name or a rejected
     * selection is reported to the connection listener as a not-connected failure.
     */
    public void connect(String deviceName) {
        if (discoveredDeviceSettings.containsKey(deviceName)) {
            if (RbaOperation.setDeviceToUse(deviceName)) {
                connectivitySettings = discoveredDeviceSettings.get(deviceName);
                commerceLogger.debug("set connection settings to: {}", connectivitySettings.getConnectionMethod());
                discoveredDeviceSettings.clear();
                deviceFindListener = null;
                return;
            } else {
                commerceLogger.info("failed to set selected device");
            }
        } else {
            commerceLogger.info("device name not found");
        }
        IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper
                .convertRbaErrorToWrapperError(ERROR_ID.RESULT_ERROR_NOT_CONNECTED);
        connectionListener.onDeviceConnectFailure(wrapperError);
    }

    /**
     * Starts a connection attempt with the given settings. The settings are stored first because
     * the deviceFound callback records them for each device it reports. Only a non-success return
     * is reported here; found devices and connects arrive through the SDK callbacks.
     */
    public synchronized void findDevice(ConnectivitySettings connectivitySettings) {
        this.connectivitySettings = connectivitySettings;
        final ERROR_ID result = CardReaderConnection.INSTANCE.connect(connectivitySettings, nornelinConnections,
                configurationHelper);

        if (result != ERROR_ID.RESULT_SUCCESS) {
            if (deviceFindListener != null) {
                deviceFindListener.rbaDeviceSearchFailed();
            }
        }
    }

    public void stopConnecting() {
        connectCancelCount.incrementAndGet();
    }

    public synchronized void disconnect() {
        disconnect(true);
    }

    /**
     * With the flag set, the reader is put into ready-to-start mode before the link closes.
     * onDeviceDisconnect runs here only when the SDK reports success, and its state checks then
     * decide whether to reconnect.
     */
    public synchronized void disconnect(boolean putReaderInReadyToStartMode) {
        if (putReaderInReadyToStartMode) {
            IngenicoOperation.putCardReaderInReadyToStartMode(this);
        }

        final ERROR_ID errorId = CardReaderConnection.INSTANCE.disconnect();

        commerceLogger.debug("disconnect() :: errorId == " + errorId);

        if (errorId == ERROR_ID.RESULT_SUCCESS) {
            onDeviceDisconnect();
        }
    }

    public boolean isDeviceConnected() {
        return CardReaderConnection.INSTANCE.isConnected();
    }

    public synchronized IngenicoDeviceInformation getDeviceInformation(boolean reconnectIfNeeded) {
        return getDeviceInformationInternal(statusRefreshAllowed, reconnectIfNeeded, false);
    }

    public synchronized IngenicoDeviceInformation getDeviceInformation(boolean reconnectIfNeeded,
            boolean versionInfoOnly) {
        return getDeviceInformationInternal(statusRefreshAllowed, reconnectIfNeeded, versionInfoOnly);
    }

    /**
     * With refreshStatus true, the factory is asked (and it queries the reader when
     * requestDeviceForInfo is set), and the result is cached unless only versions were requested.
     * With false, the cache is returned. The public overloads pass statusRefreshAllowed, so during
     * PIN entry they get the cached value.
     */
    private synchronized IngenicoDeviceInformation getDeviceInformationInternal(boolean refreshStatus,
            boolean requestDeviceForInfo, boolean versionInfoOnly) {

        IngenicoDeviceInformation deviceInfo;
        if (refreshStatus) {
            deviceInfo = deviceInformationFactory.getDeviceInformation(this, requestDeviceForInfo, versionInfoOnly);

            if (!versionInfoOnly) {
                IngenicoDeviceState.getInstance().setDeviceInformation(deviceInfo);
            }
        } else {
            deviceInfo = IngenicoDeviceState.getInstance().getDeviceInformation();
        }
        return deviceInfo;
    }

    public IngenicoTerminalConfiguration getTerminalConfiguration() {
        return configurationHelper.getTerminalConfiguration();
    }

    /**
     * Creates the default transaction flow and binds it to this wrapper.
     * 
     * @return the default transaction flow
     */
    public DefaultTransactionFlow createDefaultTransactionFlow() {
        // The stored flow receives EMV authorization confirmations, card-removed handling and the
        // preparation flag. A later call replaces it.
        transactionFlow = new IngenicoTransactionFlowFactory(rbaEventHandler).getDefaultTransactionFlow();
        transactionFlow.setIngenicoRbaWrapper(this);
        return transactionFlow;
    }

    /**
     * Returns a new factory on every call. Flows made from it are not stored in transactionFlow.
     */
    public IngenicoTransactionFlowFactory getTransactionFlowFactory() {
        return new IngenicoTransactionFlowFactory(rbaEventHandler);
    }

    public void setTransactionType(IngenicoTransactionType type) {
        ArrayList<ParamData> list = new ArrayList<ParamData>();
        list.add(new ParamData(PARAMETER_ID.P14_REQ_TXN_TYPE, type.getId(), 0));
        RbaMessageDispatcher.INSTANCE.sendMessage(this, MESSAGE_ID.M14_SET_TXN_TYPE, list, null);
    }

    /**
     * On IP links the wrapper disconnects itself, skipping the ready-to-start step, so
     * onDeviceDisconnect runs with rebooting set and can start the reconnect.
     */
    public void rebootDevice() {
        sendRebootCommand();
        if (connectivitySettings instanceof InetConnectivitySettings) {
            disconnect(false);
        }
    }

    /**
     * Sends a soft reset, then the advertising screen and ready-to-start mode, then reports
     * success. An error from the reset send is mapped and reported instead. Failed keys updates
     * use this to restore the reader. operationListener must be set.
     */
    public void resetDeviceState() {
        final ArrayList<ParamData> params = new ArrayList<ParamData>();
        params.add(new ParamData(PARAMETER_ID.P15_REQ_RESET_TYPE, "6", 0));
        final ERROR_ID resetErrorId = RbaMessageDispatcher.INSTANCE.sendMessage(this, MESSAGE_ID.M15_SOFT_RESET,
                params, null);
        if (resetErrorId == ERROR_ID.RESULT_SUCCESS) {
            RbaMessageDispatcher.INSTANCE.sendMessage(this, MESSAGE_ID.M30_ADVERTISING, null, null);
            IngenicoOperation.putCardReaderInReadyToStartMode(this);
            operationListener.onResetDeviceStateSuccess();
        } else {
            IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(resetErrorId);
            operationListener.onResetDeviceStateFailure(wrapperError);
        }
    }

    /**
     * Shows an amount confirmation form. The request is stored even when a null or zero amount, or
     * a missing type, makes the method return without any callback. The answer comes back in
     * handleFormEntryResult.
     */
    public void startAmountVerification(IngenicoAmountVerificationRequest request) {
        amountVerificationRequest = request;
        ECLMoney finalAmount = request.getFinalAmount();
        IngenicoTransactionType transactionType = request.getTransactionType();

        if (finalAmount == null || finalAmount.getAmount() == 0 || transactionType == null) {
            return;
        }

        String messageIndex;
        // Picks the prompt index by transaction type; types not listed use the sale prompt.
        switch (transactionType) {
        case SALE:
            messageIndex = "390";
            break;
        case VOID:
            messageIndex = "391";
            break;
        case RETURN:
            messageIndex = "392";
            break;
        case VOID_RETURN:
            messageIndex = "393";
            break;
        default:
            messageIndex = "390";
        }
        // prepare the Params for amount verification
        ArrayList<ParamData> list = new ArrayList<ParamData>();
        list.add(new ParamData(PARAMETER_ID.P24_REQ_FORM_NUMBER, "FENTERIO_AMTV.K3Z", 0));
        list.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1", 0));
        list.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, messageIndex, 0));

        // The formatted amount goes into the second prompt line.
        String priceWithCurrency = MoneyFormatUtil.formatAmount(finalAmount);
        list.add(new ParamData(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE2", 2));
        list.add(new ParamData(PARAMETER_ID.P24_REQ_PROMPT_IDX, priceWithCurrency, 2));

        final ERROR_ID startErrorId = RbaMessageDispatcher.INSTANCE.sendMessage(this, MESSAGE_ID.M24_FORM_ENTRY, list,
                null);

        commerceLogger.debug("[INGENICO] startConfirmAmount :: " + startErrorId);

        if (startErrorId != ERROR_ID.RESULT_SUCCESS && operationListener != null) {
            IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(startErrorId);
            operationListener.onAmountVerificationFailure(wrapperError);
        }
    }

    /**
     * Manual entry is refused up front when the reader's enabled input modes lack MANUAL_ENTRY.
     * Card data does not come back through this operation's listener but through
     * OnDemandResponseHandler.handleCardRead. A null request reports a general error.
     */
    public void startCardRead(IngenicoCardReadRequest request) {
        if (request != null) {
            if (request.isManualEntryEnabled()) {
                EnumSet<IngenicoCardReaderMode> modes = IngenicoConfigurationHelper.getInstance()
                        .getEnabledCardReaderInputModes(this);
                if (!modes.contains(IngenicoCardReaderMode.MANUAL_ENTRY)) {
                    if (operationListener != null) {
                        operationListener.onCardReadFailure(IngenicoRbaWrapperError.CardReadError.NoAvailableModes);
                    }
                    return;
                }
            }
            final IngenicoOperation ingenicoOperation = new IngenicoOperation(this);
            ingenicoOperation.setCardReadListener(new IngenicoCardReadOperationListener() {

                @Override
                public void onCardReadFailure(IngenicoRbaWrapperError error) {
                    if (operationListener != null) {
                        operationListener.onCardReadFailure(error);
                    }
                }

                @Override
                public void onCardReadStarted() {
                }
            });
            ingenicoOperation.startCardRead(request);
        } else {
            if (operationListener != null) {
                operationListener.onCardReadFailure(IngenicoRbaWrapperError.GeneralError.GeneralError);
            }
        }
    }

    /**
     * The signature arrives through OnDemandResponseHandler.handleSignature; only a failed send is
     * reported here.
     */
    public void startSignatureCapture() {
        ArrayList<ParamData> parameters = new ArrayList<ParamData>();
        parameters.add(new ParamData(PARAMETER_ID.P20_REQ_PROMPT_INDEX, "165", 0));
        parameters.add(new ParamData(PARAMETER_ID.P20_REQ_FORM_NAME, "SIGN.K3Z", 0));
        final ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(this, MESSAGE_ID.M20_SIGNATURE, parameters,
                null);

        if (errorId != ERROR_ID.RESULT_SUCCESS && operationListener != null) {
            IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
            operationListener.onSignatureCaptureFailure(wrapperError);
        }
    }

    /**
     * Refresh stays blocked until handlePinEntryResult, enableRefreshStatus or a non-PIN EMV step
     * clears it, and that holds even when the request is rejected. The account number is sent as
     * given, and key type and encryption configuration are both sent as "*".
     */
    public void startPinEntry(IngenicoPinEntryRequest request) {
        // no status refresh while the PIN entry is shown
        statusRefreshAllowed = false;
        if (request != null && request.getAccountNumber() != null && !request.getAccountNumber().trim().isEmpty()) {
            ArrayList<ParamData> parameters = new ArrayList<ParamData>();
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_CUSTOMER_ACC_NUM, request.getAccountNumber(), 0));
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_SET_KEY_TYPE, "*", 0));
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_SET_ENCRYPTION_CONFIGURATION, "*", 0));
            parameters.add(new ParamData(PARAMETER_ID.P31_REQ_PROMPT_INDEX_NUMBER, "14", 0));
            final ERROR_ID errorId = RbaMessageDispatcher.INSTANCE.sendMessage(this, MESSAGE_ID.M31_PIN_ENTRY,
                    parameters, null);

            if (errorId != ERROR_ID.RESULT_SUCCESS && operationListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertRbaErrorToWrapperError(errorId);
                operationListener.onPinEntryFailure(wrapperError);
            }
        } else {
            if (operationListener != null) {
                operationListener.onPinEntryFailure(IngenicoRbaWrapperError.PinEntryError.AccountNumberNotProvided);
            }
        }
    }

    /**
     * Asks through getDeviceInformation, subject to statusRefreshAllowed, and returns null when no
     * information is available.
     */
    private String getDeviceModel() {
        final IngenicoDeviceInformation info = getDeviceInformation(true);
        return info != null ? info.getDeviceModel() : null;
    }

    /**
     * Replaces the CA public keys in the bundled contact EMV file with the request's keys, deploys
     * the file and reboots the reader. An early failure reports KeysNotProvided or
     * WriteKeysFileFailed, resets the device state and returns, so no partial file is deployed. On
     * success, completion is reported from handleDeviceConnected after the reboot.
     */
    public void startKeysUpdate(IngenicoKeysUpdateRequest request) {
        if (request == null || request.getKeys().isEmpty()) {
            commerceLogger.error("keys not provided");

            if (operationListener != null) {
                configurationState = ConfigurationState.UNKNOWN;
                operationListener.onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.KeysNotProvided);
            }

            resetDeviceState();
            return;
        }

        // The state is set before any reader work, so the disconnect during the later reboot is
        // handled as an update and is hidden from the connection listener.
        configurationState = ConfigurationState.UPDATE_KEY;
        showDeviceUpdatingMessage();

        // This value is only checked for null. The bundle file below is looked up with the model
        // that isUpToDate stored in the helper.
        final String modelRaw = getDeviceModel();
        if (modelRaw == null) {
            commerceLogger.debug("unable to get model from device, not updating keys");
            if (operationListener != null) {
                operationListener.onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
                configurationState = ConfigurationState.UNKNOWN;
            }

            resetDeviceState();
            return;
        }

        try (InputStream inputStream = IngenicoConfigurationHelper.getCardReaderBundleFileInputStream(
                configurationHelper.getCardReaderModel(), configurationHelper.getTerminalCountryCode(),
                "EMVCONTACT.XML")) {
            if (inputStream == null) {
                commerceLogger.error("Couldn't access {}", "EMVCONTACT.XML");
                if (operationListener != null) {
                    operationListener.onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
                    configurationState = ConfigurationState.UNKNOWN;
                }

                resetDeviceState();
                return;
            }

            commerceLogger.debug("Found {}", "EMVCONTACT.XML");

            final Document doc = constructXMLDocument("EMVCONTACT.XML", inputStream, operationListener,
                    commerceLogger);
            if (doc == null) {
                configurationState = ConfigurationState.UNKNOWN;
                resetDeviceState();
                return;
            }

            // The existing key list is emptied, so the deployed file holds exactly the keys of
            // this request.
            final Element caPublicKeys = EmvXmlKeyUtil.getOrCreateCaPublicKeysElement(doc, true);
            EmvXmlKeyUtil.clearChildNodes(caPublicKeys);
            // The counter is incremented before use, so ids start one past this base. For example,
            // three keys get 0x1101, 0x1102 and 0x1103.
            int keyId = 0x1100;
            for (IngenicoPublicKeyData keyData : request.getKeys()) {
                // A key without an rid stops the update: a failure is reported, the device is
                // reset, and nothing is deployed.
                if (keyData.getrId() == null) {
                    commerceLogger.debug("rid not present in key object");
                    if (operationListener != null) {
                        operationListener
                                .onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
                        configurationState = ConfigurationState.UNKNOWN;
                    }

                    resetDeviceState();
                    return;
                }
                if (keyData.getcAPublicKeyIndex() == null) {
                    commerceLogger.debug("caPublicKeyIndex not present in key object");
                    if (operationListener != null) {
                        operationListener
                                .onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
                        configurationState = ConfigurationState.UNKNOWN;
                    }

                    resetDeviceState();
                    return;
                }

                ++keyId;
                final Node publicKeyNode = EmvXmlKeyUtil.buildPublicKeyNode(doc, "0x" + Integer.toHexString(keyId),
                        keyData);
                caPublicKeys.appendChild(publicKeyNode);
            }

            // Serializes the edited DOM into memory for deployment.
            final InputStream emvContactXmlInputStream = documentToInputStream(doc);

            final IngenicoDeployListener deployListener = new IngenicoDeployListener() {
                @Override
                public void onStatusUpdate(IngenicoFileWriteStatus status) {
                    // do nothing
                }

                @Override
                public void finishedWithError(IngenicoErrorResult error) {
                    commerceLogger.debug("unable to deploy file: {} to device", "EMVCONTACT.XML");
                    if (operationListener != null) {
                        operationListener.onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
                        configurationState = ConfigurationState.UNKNOWN;
                    }

                    resetDeviceState();
                }

                @Override
                public void finishedSuccessfully() {
                    // The response is kept until the reader reconnects. rebootDevice sets
                    // rebooting, so the disconnect in UPDATE_KEY schedules a reconnect.
                    keysUpdateResponse = new IngenicoKeysUpdateResponse();
                    keysUpdateResponse.setUpdatedDate(request.getEmvKeyDate());
                    configurationHelper.setEmvKeyDate(IngenicoRbaWrapper.this, request.getEmvKeyDate(), true);
                    commerceLogger.debug("Updated {} and about to reboot device", "EMVCONTACT.XML");
                    notifyEmvKeyRebootRequired();
                    rebootDevice();
                }
            };
            configurationHelper.deployInputStream("EMVCONTACT.XML", emvContactXmlInputStream,
                    deployListener);
        } catch (Exception e) {
            commerceLogger.debug("unexpected problem during key update: {}", e);
            configurationState = ConfigurationState.UNKNOWN;
            if (operationListener != null) {
                operationListener.onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
                resetDeviceState();
            }
        }
    }

    /**
     * Parses a bundle XML file with a resolver that answers every external entity with empty input
     * and logs the ignored ids. On a null document or any parse exception, the failure is logged,
     * reported to opListener as a keys write failure when a listener is given, and null is
     * returned. Only a ParserConfigurationException from building the parser is thrown.
     */
    public static Document constructXMLDocument(String fName, InputStream inputStream,
            IngenicoRbaWrapperOperationListener opListener, CommerceLogger theLogger)
            throws ParserConfigurationException {
        final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // external entities are never resolved
        docBuilder.setEntityResolver((publicId, systemId) -> {
            if (theLogger != null) {
                theLogger.info("Parsing XML: Ignoring " + publicId + ", " + systemId);
            }
            return new InputSource(new StringReader(""));
        });
        try {
            final Document doc = docBuilder.parse(inputStream);
            if (doc == null) {
                if (theLogger != null) {
                    theLogger.error("Couldn't parse {} into an XML document", fName);
                }
                if (opListener != null) {
                    opListener.onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
                }
                return null;
            }
            return doc;
        } catch (Exception e) {
            if (theLogger != null) {
                theLogger.error("Couldn't parse: {} because: {}", fName, e);
            }
            if (opListener != null) {
                opListener.onKeysUpdateFailure(IngenicoRbaWrapperError.KeysUpdateError.WriteKeysFileFailed);
            }
            return null;
        }
    }

    /**
     * Writes the DOM to an indented byte array, four spaces per level, and wraps it in a new
     * stream. Secure processing is on. The external DTD and stylesheet attributes are set only
     * when not on Android.
     */
    private InputStream documentToInputStream(Document doc) throws TransformerException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final Source xmlSource = new DOMSource(doc);
        final Result outputTarget = new StreamResult(outputStream);
        final TransformerFactory tFactory = TransformerFactory.newInstance();
        tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        if (!platformAndroid) {
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        }
        final Transformer tFormer = tFactory.newTransformer();
        tFormer.setOutputProperty(OutputKeys.INDENT, "yes");
        tFormer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        tFormer.transform(xmlSource, outputTarget);
        final InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        return inputStream;
    }

    /**
     * Builds a status snapshot from the device information and the SDK connection status, and
     * reports it synchronously to operationListener, which must be set.
     */
    public void refreshStatus() {
        // only allow the device state to be updated at the right time,
        // (e.g., not when signature or pin entry is displayed)
        if (!statusRefreshAllowed) {
            commerceLogger.info("refreshStatus is not allowed now");
            operationListener.onDeviceStatusFailure(IngenicoRbaWrapperError.CardReadError.RefreshStatusNoAllowed);
            return;
        }

        IngenicoDeviceStatusResponse deviceStatus = new IngenicoDeviceStatusResponse();
        DeviceStatusInformation statusInfo = new DeviceStatusInformation();
        statusInfo.setConnectionStatus(IngenicoCardReaderConnectionIndicator.UNSET);
        statusInfo.setBatteryChargingState(IngenicoCardReaderBatteryChargingState.UNSET);
        statusInfo.setBatteryLevel(IngenicoCardReaderBatteryLevel.UNSET);
        // false: the factory answers without a fresh request to the reader.
        IngenicoDeviceInformation deviceInformation = getDeviceInformation(false);
        RBA_API.ConnectionStatus connectionStatus = RbaOperation.getConnectionStatus();
        long chargeLevel;
        String chargingState;

        switch (connectionStatus) {
        case DISCONNECTED:
            statusInfo.setConnectionStatus(IngenicoCardReaderConnectionIndicator.DISCONNECTED);
            break;
        case CONNECTED:
            statusInfo.setConnectionStatus(IngenicoCardReaderConnectionIndicator.CONNECTED);
            // A reading of "N/A" leaves the charge level unset and the battery fields UNSET. Any
            // other value must parse as a long.
            if (deviceInformation != null && !deviceInformation.getBatteryLevel().equals("N/A")) {
                chargeLevel = Long.parseLong(deviceInformation.getBatteryLevel());
                statusInfo.setChargeLevel(chargeLevel);

                // Levels are checked from the highest down, so the first level whose minimum the
                // charge reaches wins. A charge below LOW is CRITICAL.
                if (chargeLevel >= IngenicoCardReaderBatteryLevel.FULL.getBatteryLevel()) {
                    statusInfo.setBatteryLevel(IngenicoCardReaderBatteryLevel.FULL);
                } else if (chargeLevel >= IngenicoCardReaderBatteryLevel.GOOD.getBatteryLevel()) {
                    statusInfo.setBatteryLevel(IngenicoCardReaderBatteryLevel.GOOD);
                } else if (chargeLevel >= IngenicoCardReaderBatteryLevel.LOW.getBatteryLevel()) {
                    statusInfo.setBatteryLevel(IngenicoCardReaderBatteryLevel.LOW);
                } else {
                    statusInfo.setBatteryLevel(IngenicoCardReaderBatteryLevel.CRITICAL);
                }

                chargingState = deviceInformation.getBatteryChargingState();
                // A charging state that matches neither id stays UNSET.
                if (chargingState.compareTo(IngenicoCardReaderBatteryChargingState.CHARGING.getId()) == 0) {
                    statusInfo.setBatteryChargingState(IngenicoCardReaderBatteryChargingState.CHARGING);
                } else if (chargingState.compareTo(IngenicoCardReaderBatteryChargingState.DISCHARGING.getId()) == 0) {
                    statusInfo.setBatteryChargingState(IngenicoCardReaderBatteryChargingState.DISCHARGING);
                }
            }
            break;
        // Any SDK status other than connected or disconnected is reported as connecting.
        default:
            statusInfo.setConnectionStatus(IngenicoCardReaderConnectionIndicator.CONNECTING);
            break;
        }

        deviceStatus.setDeviceStatusInformation(statusInfo);
        operationListener.onDeviceStatusCompleted(deviceStatus);
    }

    public void showPredefinedMessage(IngenicoShowPredefinedMessageRequest request) {
        IngenicoOperation.showPredefinedMessage(this, request, operationListener);
    }

    // Applies the initial terminal configuration, when one is given
    private void applyTerminalConfiguration(IngenicoTerminalConfiguration configuration) {
        if (configuration != null) {
            setTerminalConfiguration(configuration);
        }
    }

    private void initializeWrapper() throws IngenicoRbaInitializationException {
        initializeRbaOperation();
    }

    private void initializeConfigurationHelper() {
        configurationHelper = IngenicoConfigurationHelper.getInstance();
    }

    /**
     * Registers logging, connection and event callbacks with the SDK, then sets the log level to
     * trace and the timeouts. Callback objects are created only when absent, so a repeated call
     * re-registers the same objects.
     */
    private void initializeRbaOperation() throws IngenicoRbaInitializationException {
        final RbaOperation.LogNotification logNotification = new RbaOperation.LogNotification() {
            @Override
            public void log(String logLine) {
                logLine = logLine != null ? logLine.trim() : logLine;
                commerceLogger.debug("[INGENICO-TRACE] :: " + logLine);
            }

            @Override
            public void logRawData(byte[] data) {
                // Raw bytes are decoded as UTF-8 and logged like text lines; a decoding error is
                // only logged.
                try {
                    log(new String(data, "UTF-8"));
                } catch (Exception e) {
                    commerceLogger.error("[INGENICO-TRACE] LOGGING:: failed to convert bytes to string");
                }
            }
        };

        if (connectionNotification == null) {
            connectionNotification = new RbaOperation.ConnectionNotification() {

                @Override
                public void connected() {
                    commerceLogger.debug("connection handler got called for connected callback");
                    handleDeviceConnected();
                }

                @Override
                public void disconnected() {
                    commerceLogger.debug("connection handler got called for disconnected callback");
                    onDeviceDisconnect();
                }

                // The connection type comes from the current settings when they are known.
                // Otherwise the SDK code 0, 1 or 2 maps to USB, BT or IP, and any other code gives
                // null.
                @Override
                public void deviceFound(String deviceName, int connectionType) {
                    ECLConnectionType connType = null;
                    if (connectivitySettings != null) {
                        connType = connectivitySettings.getECLConnectionType();
                    } else {
                        switch (connectionType) {
                        case 0:
                            connType = ECLConnectionType.USB;
                            break;
                        case 1:
                            connType = ECLConnectionType.BT;
                            break;
                        case 2:
                            connType = ECLConnectionType.IP;
                            break;
                        }
                    }
                    commerceLogger.debug(
                            "connection handler got called for deviceFound callback: deviceName - {}, connectionType - {}",
                            deviceName, connType);
                    // During discovery, the first settings seen for a name are kept, the listener
                    // is told, and CardReaderConnection is signalled. Outside discovery, the
                    // reported device is selected straight away.
                    if (deviceFindListener != null) {
                        if (!discoveredDeviceSettings.containsKey(deviceName)) {
                            discoveredDeviceSettings.put(deviceName, connectivitySettings);
                        }
                        deviceFindListener.rbaDeviceFound(deviceName, connType);

                        CardReaderConnection.INSTANCE.onDeviceFoundSignal();

                        return;
                    }

                    RbaOperation.setDeviceToUse(deviceName);
                }

                // Only a discovery listener hears about this; the connection listener gets no
                // failure from this callback.
                @Override
                public void deviceConnectionFailed() {
                    commerceLogger.debug("connection handler got called for deviceConnectionFailed callback");

                    if (deviceFindListener != null) {
                        deviceFindListener.rbaDeviceSearchFailed();
                    }
                }
            };
        }

        // Responses parsed by the SDK event handler flow through CommandResponseQueue into
        // OnDemandResponseHandler.
        if (rbaEventHandler == null) {
            rbaEventHandler = new IngenicoEventCallbackHandler(this);
            CommandResponseQueue requestAndResponseProcessor = new CommandResponseQueue(
                    new OnDemandResponseHandler(this));
            rbaEventHandler.registerProcessor(requestAndResponseProcessor);
        }

        PlatformInformation platformInformation = new PlatformInformation();
        platformInformation.setPlatform(platformAndroid ? PlatformInformation.Platform.ANDROID
                : PlatformInformation.Platform.WINDOWS);

        final ERROR_ID initErrorId = RbaOperation.initialize(logNotification, connectionNotification, rbaEventHandler,
                platformInformation);

        // The constructor propagates this exception, so no wrapper is returned after the SDK fails
        // to initialize.
        if (initErrorId != ERROR_ID.RESULT_SUCCESS) {
            throw new IngenicoRbaInitializationException();
        }

        RbaOperation.setDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_TRACE);
        RbaOperation.setTimeouts(rbaTimeoutSeconds, 0, 0);
    }

    // === Specific RBA API methods ===

    private void sendRebootCommand() {
        // rebooting is raised before the send, so a disconnect caused by the reboot is already
        // treated as one. When a listener is set and the send fails, the flag is cleared and the
        // mapped error is reported.
        setRebooting(true);

        final ERROR_ID rebootErrorId = RbaMessageDispatcher.INSTANCE.sendMessage(this, MESSAGE_ID.M97_REBOOT, null,
                null);

        if (operationListener != null) {
            if (rebootErrorId == ERROR_ID.RESULT_SUCCESS) {
                operationListener.onRebootDeviceStarting();
            } else {
                setRebooting(false);
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper
                        .convertRbaErrorToWrapperError(rebootErrorId);
                operationListener.onRebootDeviceFailure(wrapperError);
            }
        }
    }

    private void setRebooting(boolean isRebooting) {
        rebooting = isRebooting;
    }

    /**
     * Does nothing until createDefaultTransactionFlow has run.
     */
    void markTransactionPreparationResponseReceived() {
        if (transactionFlow != null) {
            transactionFlow.setTransactionPreparationResponseReceived(true);
        }
    }

    // === RBA Callback handlers ===

    private void handleDeviceConnected() {
        // Runs on the SDK connected callback. It signals CardReaderConnection, stops any reconnect
        // task, refreshes device information and configuration, and then either finishes the
        // update that caused the reboot (when connectionState is DISCONNECTED_UPDATING) or reports
        // a normal connect. Finally it aligns the reader language with the server configuration.
        commerceLogger.debug("[INGENICO] Wrapper :: onDeviceConnect()");

        CardReaderConnection.INSTANCE.onConnectedSignal();

        cancelReconnectTask();

        if (allowConnectionNotifications) {
            IngenicoOperation.putCardReaderInReadyToStartMode(this);
        }
        configurationHelper.ensureHardwareReferenceSet(this);
        boolean deviceChanged = false;

        // The cached information is read before the refresh, so the two can be compared to detect
        // a different reader after an update reboot.
        IngenicoDeviceInformation previousDeviceInformation = getDeviceInformationInternal(false, false, false);
        IngenicoDeviceInformation currentDeviceInformation = getDeviceInformationInternal(true, true, false);

        // always get the card reader config after connecting
        configurationHelper.loadTerminalConfiguration(this);
        setRebooting(false);

        // Copied before it is cleared, so the connect reason below can still report a daily
        // reboot.
        boolean dailyReboot = dailyRebootPending;
        if (dailyRebootPending) {
            startScheduledNotificationsForInitializedCardReader();
            dailyRebootPending = false;
        }

        if (connectionState == ConnectionState.DISCONNECTED_UPDATING) {
            if (previousDeviceInformation != null
                    && !IngenicoDeviceInformation.isSameDevice(previousDeviceInformation, currentDeviceInformation)) {
                deviceChanged = true;
            }
            // we reboot after all updates - need to connect *and* update
            switch (configurationState) {
            // Firmware is in place. The full configuration bundle follows, which ends in another
            // reboot and another pass through here in UPDATE_SHORT.
            case UPDATE_LONG:
                if (!deviceChanged) {
                    connectionState = ConnectionState.CONNECTED;
                    commerceLogger.info("firmware applied, Acme customizations about to be applied..");
                    applyConfigurationUpdate(true);
                } else {
                    configurationState = ConfigurationState.UNKNOWN;
                    commerceLogger.info("device changed while rebooting for update - fail update");
                    notifyUpdateFailed();
                }
                // Returns early, skipping the language sync at the end.
                return;
            case UP_TO_DATE:
            // Reboot after a configuration or contactless update: the update succeeds unless a
            // different reader came back.
            case UPDATE_SHORT:
                connectionState = ConnectionState.CONNECTED;
                if (!deviceChanged) {
                    notifyUpdateSucceeded();
                } else {
                    commerceLogger.info("device changed while rebooting for update - fail update");
                    notifyUpdateFailed();
                }
                configurationState = (deviceChanged) ? ConfigurationState.UNKNOWN : ConfigurationState.UP_TO_DATE;
                break;
            // Completion is reported only when a listener is set and a response was stored. A
            // changed reader is also reported as a disconnect followed by a connect of a switched
            // device.
            case UPDATE_KEY:
                connectionState = ConnectionState.CONNECTED;
                if (operationListener != null) {
                    if (keysUpdateResponse != null) {
                        operationListener.onKeysUpdateCompleted(keysUpdateResponse);
                    }

                    if (deviceChanged) {
                        commerceLogger.info("device changed - notify listener for disconnect-connect");
                        connectionListener.onDeviceDisconnect(true, ECLDeviceConnectionChangeReason.DISCONNECTED_SWITCH_DEVICE);
                        connectionListener.onDeviceConnect(currentDeviceInformation, connectivitySettings, ECLDeviceConnectionChangeReason.CONNECTED_SWITCH_DEVICE);
                    }

                    keysUpdateResponse = null;
                }
                configurationState = (deviceChanged) ? ConfigurationState.UNKNOWN : ConfigurationState.UP_TO_DATE;
                return;
            // Firmware is written but not yet activated. connectionState stays
            // DISCONNECTED_UPDATING and the update screen is shown again while the file sharing
            // flow continues.
            case UPDATE_FIRMWARE_NOT_ACTIVATED:
                showDeviceUpdatingMessage();
                break;

            default:
                commerceLogger.error("invalid configuration state: {}", configurationState);
                break;
            }
        } else {
            // Plain connect. The reason is CONNECTED_DAILY_REBOOT when a daily reboot was pending
            // and CONNECTED_UNKNOWN otherwise.
            connectionState = ConnectionState.CONNECTED;
            if (this.connectionListener != null && allowConnectionNotifications) {
                connectionListener.onDeviceConnect(currentDeviceInformation, connectivitySettings,
                        dailyReboot ? ECLDeviceConnectionChangeReason.CONNECTED_DAILY_REBOOT: ECLDeviceConnectionChangeReason.CONNECTED_UNKNOWN);
            }
        }

        IngenicoTerminalConfiguration serverConfig = configurationHelper.getServerTerminalConfiguration();
        if (serverConfig != null) {
            // Load card reader language from preferred server values.
            IngenicoTerminalConfiguration config = configurationHelper.getTerminalConfiguration();

            // The reader may answer with a different code than requested; that answer becomes the
            // stored default.
            if (config.getDefaultLanguageCode() != serverConfig.getDefaultLanguageCode()) {

                ECLLanguageCode languageCode = IngenicoRbaVariables.setDefaultCardReaderLanguage(this,
                        serverConfig.getDefaultLanguageCode(), config.getCountryCode());
                config.setDefaultLanguageCode(languageCode);
            }
        }
    }

    /**
     * cancel(true) may interrupt a connect attempt in progress, and with the remove-on-cancel
     * policy the task also leaves the executor queue.
     */
    private void cancelReconnectTask() {
        if (reconnectFuture != null) {
            commerceLogger.debug("Canceling reconnect task...");
            reconnectFuture.cancel(true);
            reconnectFuture = null;
        }
    }

    public void setDailyRebootNotificationListener(IngenicoRbaWrapperDailyRebootNotificationListener listener) {
        dailyRebootNotificationListener = listener;
    }

    /**
     * Also called from handleDeviceConnected when a daily reboot was pending.
     */
    public void startScheduledNotificationsForInitializedCardReader() {
        scheduleDailyRebootNotifications();
    }

    /**
     * UPP readers report seconds until their automatic reboot; other readers use the configured
     * daily time. For example, 60 minutes ahead schedules the two-shot task for 45 minutes from
     * now. 10 minutes ahead warns now with 600000 ms and schedules the final warning in 510000 ms.
     * 60 seconds ahead only warns now.
     */
    private void scheduleDailyRebootNotifications() {
        if (dailyRebootFuture != null) {
            // Any earlier warning task is replaced rather than joined by a second one.
            dailyRebootFuture.cancel(false);
        }

        long rebootIn = -1;
        final IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
        if (deviceInformation != null) {
            if (deviceInformation.isUppDevice()) {
                String rebootCounter = IngenicoRbaVariables.getAutomaticRebootCounter(this);
                if (StringUtil2.isNotBlank(rebootCounter)) {
                    try {
                        // For example, a counter of "600" gives 600000 ms.
                        rebootIn = Long.parseLong(rebootCounter) * 1000;
                    } catch (Exception e) {
                        commerceLogger.debug(
                                "[INGENICO] Wrapper :: scheduleDailyRebootNotification - couldn't parse automatic reboot counter");
                    }
                }
            } else {
                rebootIn = getDailyRebootDifferenceMillis();
            }
        }

        // No device information, no configured time or an unparsable counter means no warnings.
        if (rebootIn < 0) {
            return;
        }

        commerceLogger.debug("[INGENICO] Wrapper :: scheduleDailyRebootNotification - daily reboot in {} ms",
                rebootIn);

        if (rebootIn <= dailyRebootWarningMillis) {
            if (dailyRebootNotificationListener != null) {
                dailyRebootNotificationListener.onCardReaderWillPerformDailyReboot(rebootIn);
            }
            if (rebootIn > dailyRebootFinalWarningMillis) {
                scheduleDailyRebootNotification(rebootIn - dailyRebootFinalWarningMillis, false);
            }
        } else {
            scheduleDailyRebootNotification(rebootIn - dailyRebootWarningMillis, true);
        }
    }

    private void scheduleDailyRebootNotification(long delay, boolean isWarning) {
        // A single-thread executor is created once and reused for every schedule.
        if (dailyRebootExecutor == null) {
            dailyRebootExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        ScheduledExecutorService executor = dailyRebootExecutor;
        commerceLogger.debug("scheduling daily reboot notification task...");

        // The repeating task fires after delay and again 810000 ms later. For a reboot 60 minutes
        // away, that is at 45 and at 58.5 minutes, leaving 15 minutes and then 90 seconds. The
        // second run cancels the task itself.
        if (isWarning) {
            dailyRebootWarningSent = false;
            // first run sends the 15 minute warning, second run the 90 second warning
            dailyRebootFuture = executor.scheduleAtFixedRate(() -> {
                if (!dailyRebootWarningSent) {
                    dailyRebootWarningSent = true;
                    if (dailyRebootNotificationListener != null) {
                        dailyRebootNotificationListener
                                .onCardReaderWillPerformDailyReboot(dailyRebootWarningMillis);
                    }
                } else {
                    if (dailyRebootNotificationListener != null) {
                        dailyRebootNotificationListener
                                .onCardReaderWillPerformDailyReboot(dailyRebootFinalWarningMillis);
                    }
                    dailyRebootWarningSent = false;
                    dailyRebootFuture.cancel(false);
                }
            } , delay, dailyRebootWarningMillis - dailyRebootFinalWarningMillis, TimeUnit.MILLISECONDS);
        } else {
            // The reboot is already within 15 minutes, so one shot sends the 90-second warning.
            dailyRebootFuture = executor.schedule(() -> {
                if (dailyRebootNotificationListener != null) {
                    dailyRebootNotificationListener.onCardReaderWillPerformDailyReboot(dailyRebootFinalWarningMillis);
                }
            } , delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts the repeating reconnect task unless one is still running. The first run waits the
     * settings' delay, which is the long-update delay after firmware. Later runs start 20 seconds
     * after the previous one finishes. The settings are captured now, so later changes to
     * connectivitySettings do not redirect the attempts.
     */
    private void scheduleReconnect() {
        if (reconnectExecutor == null) {
            reconnectExecutor = Executors.newScheduledThreadPool(1);
            ((ScheduledThreadPoolExecutor) reconnectExecutor).setRemoveOnCancelPolicy(true);
        } else {
            if (reconnectFuture != null && !reconnectFuture.isDone()) {
                commerceLogger.debug("reconnect task already in progress");
                return;
            }
        }
        // Counting restarts for each new task.
        reconnectAttempts = 0;
        // get the delay from last known configuration state (before reconnecting)
        int initialDelay;
        if (configurationState == ConfigurationState.UPDATE_LONG) {
            IngenicoDeviceInformation deviceInfo = IngenicoDeviceState.getInstance().getDeviceInformation();
            // connectivitySettings must be set here; the device information is passed even when it
            // is null.
            initialDelay = connectivitySettings.getReconnectDelayForLongUpdate(deviceInfo);
        } else {
            initialDelay = connectivitySettings.getReconnectDelayForShortUpdate();
        }
        commerceLogger.debug("scheduling reconnecting task..");
        ConnectivitySettings closureSettings = connectivitySettings;

        reconnectFuture = reconnectExecutor.scheduleWithFixedDelay(() -> {
            // An exception thrown from a scheduleWithFixedDelay task suppresses all later runs,
            // which is how this task ends.
            if (isDeviceConnected()) {
                // already connected - stop the scheduled task
                throw new RuntimeException();
            }
            // From the second run on, listeners are reminded which kind of reboot is under way
            // and, during a daily reboot, that a reconnect is coming.
            if (reconnectAttempts > 0) {
                notifyRebootRequired();
                if (dailyRebootPending && dailyRebootNotificationListener != null) {
                    dailyRebootNotificationListener.onCardReaderWillReconnect();
                }
            }
            if (++reconnectAttempts >= maxReconnectAttempts) {
                commerceLogger.debug("unable to reconnect and initialize the device, failing the device update");
                notifyUpdateFailed();
                reconnectAttempts = 0;
                // stop the scheduled task
                throw new RuntimeException();
            }
            commerceLogger.debug("trying to reconnect to device..");

            CardReaderConnection.INSTANCE.connect(closureSettings, nornelinConnections, configurationHelper);
        }, initialDelay, 20, TimeUnit.SECONDS);
    }

    /**
     * Runs on the SDK disconnected callback and from disconnect(). Session keys are cleared first.
     * A disconnect while rebooting during an update marks DISCONNECTED_UPDATING and reconnects.
     * One that looks like a daily reboot also reconnects and is announced on IP links. Otherwise
     * the cached device information is dropped. CardReaderConnection is signalled last.
     */
    public void onDeviceDisconnect() {
        commerceLogger.debug("[INGENICO] Wrapper :: onDeviceDisconnect()");

        configurationHelper.clearSessionKeys();

        // rebooting alone is not enough: one of these update stages must also be active. A reboot
        // outside them is judged by the daily reboot check.
        if (rebooting
                && (configurationState == ConfigurationState.UPDATE_SHORT
                        || configurationState == ConfigurationState.UPDATE_LONG
                        || configurationState == ConfigurationState.UPDATE_KEY
                        || configurationState == ConfigurationState.UPDATE_FIRMWARE_NOT_ACTIVATED)) {
            connectionState = ConnectionState.DISCONNECTED_UPDATING;
            scheduleReconnect();
        } else if (isDailyRebootDisconnect()) {
            // if we got disconnected and it might be due to a daily reboot, try reconnecting
            commerceLogger.info("disconnect from V4 daily reboot, will try to reconnect");
            connectionState = ConnectionState.DISCONNECTED;
            // Only IP links announce the reconnect to the connection listener.
            if (connectivitySettings.isIPBased()) {
                notifyReconnectingDevice();
            }
            scheduleReconnect();
        } else {
            connectionState = ConnectionState.DISCONNECTED;
            IngenicoDeviceState.getInstance().setDeviceInformation(null); // flush pending
        }

        // listeners are not told about disconnects during an EMV key update
        if (configurationState != ConfigurationState.UPDATE_KEY && this.connectionListener != null && allowConnectionNotifications) {
            // Update reboots get their own callback. Other disconnects carry the daily reboot flag
            // and the matching reason.
            if (connectionState == ConnectionState.DISCONNECTED_UPDATING) {
                connectionListener.onDeviceDisconnectForUpdate();
            } else if (allowConnectionNotifications) {
                connectionListener.onDeviceDisconnect(dailyRebootPending, dailyRebootPending ? ECLDeviceConnectionChangeReason.DISCONNECTED_DAILY_REBOOT : ECLDeviceConnectionChangeReason.DISCONNECTED_UNKNOWN);
            }
        }

        CardReaderConnection.INSTANCE.onDisconnectedSignal();
    }

    /**
     * True when a daily reboot is already pending, or when the configuration's time difference
     * lies within one minute either side of the time left until the configured reboot. UPP readers
     * get 30 more minutes after it. A match also sets dailyRebootPending. For example, rebootDiff
     * -30000 gives a window from -90000 to 30000, or to 1830000 for a UPP reader.
     */
    private boolean isDailyRebootDisconnect() {
        if (dailyRebootPending) {
            return true;
        }

        IngenicoTerminalConfiguration config = configurationHelper.getTerminalConfiguration();
        // A blank or "0" time means no daily reboot, so the disconnect is not treated as one.
        String rebootTime = config.getCardReaderDailyRebootTime();
        if (StringUtil2.isNotBlank(rebootTime) && !rebootTime.trim().equals("0")) {
            long diff = config.getTimeDiffMillis();
            try {
                long rebootDiff = DateTimeUtil.diffFromNow(rebootTime, "HHmm");
                long lower = rebootDiff - 60000;
                long upper = rebootDiff + 60000;

                // UPP devices get a 30 minute longer window
                final IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance()
                        .getDeviceInformation();
                if (deviceInformation != null && deviceInformation.isUppDevice()) {
                    upper += 30 * 60 * 1000; // 30 minutes
                }

                if (diff >= lower && diff <= upper) {
                    dailyRebootPending = true;
                    return true;
                }
            } catch (ParseException e) {
                commerceLogger.debug(
                        "isDailyRebootDisconnect :: could not parse reboot time, won't try to reconnect");
            }
        }

        return false;
    }

    /**
     * Builds the request through the request builder from this wrapper and hands it to the
     * listener when one is set.
     */
    private void handleAuthorizationRequest() {
        final IngenicoAuthorizationRequest request = authorizationRequestFactory.buildAuthorizationRequest(this);
        if (operationListener != null) {
            operationListener.onAuthorizationRequest(request);
        }
    }

    /**
     * Reads the form exit type and the pressed key from the SDK. Y or Enter confirms, N declines,
     * Escape is a cancel on the device, and B is only logged. Other exit types are mapped to
     * failures. The reader returns to ready-to-start unless the stored request asked otherwise,
     * and the request is then cleared.
     */
    private void handleFormEntryResult() {
        String exitTypeStr = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
        IngenicoShowFormExitStatus exitType = IngenicoShowFormExitStatus.getExitStatusById(exitTypeStr);
        if (exitType == IngenicoShowFormExitStatus.SUCCESS) {
            String key = RbaOperation.getStringParam(PARAMETER_ID.P24_RES_KEYID);
            if ("Y".equalsIgnoreCase(key) || "\r".equalsIgnoreCase(key)) {
                operationListener.onAmountVerificationAvailable(new IngenicoAmountVerificationResponse(true));
            } else if ("N".equalsIgnoreCase(key)) {
                operationListener.onAmountVerificationAvailable(new IngenicoAmountVerificationResponse(false));
            } else if ("\u001B".equalsIgnoreCase(key)) {
                operationListener
                        .onAmountVerificationFailure(IngenicoRbaWrapperError.AmountVerificationError.CancelledOnDevice);
            } else if ("B".equalsIgnoreCase(key)) {
                commerceLogger
                        .debug("[INGENICO] Wrapper :: " + "onIngenicoFormEntryFinished :: SUCCESS :: Balance Inquiry - user pressed 'yes'");
            }
        } else {
            if (!"8".equals(exitTypeStr) && operationListener != null // exit status "8" is not reported
            ) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper
                        .convertShowFormErrorToWrapperError(exitType);
                operationListener.onAmountVerificationFailure(wrapperError);
            }
        }

        if ((amountVerificationRequest == null || amountVerificationRequest.isResetCardReader())) {
            IngenicoOperation.putCardReaderInReadyToStartMode(this);
        }

        amountVerificationRequest = null;
    }

    private void releaseDeviceDiscovery() {
        deviceDiscoverySemaphore.release();
    }

    /**
     * Re-enables status refresh before reading the status. On PIN_ENTERED, the encryption method
     * comes from a reader configuration parameter. For DUKPT a 36-character result splits into 16
     * characters of PIN data and a 20-character KSN; other methods pass the whole value as PIN
     * data. Any other status is mapped to a failure.
     */
    private void handlePinEntryResult(final IngenicoRbaWrapper theWrapper) {
        final String exitTypeStr = RbaOperation.getStringParam(PARAMETER_ID.P31_RES_STATUS);
        statusRefreshAllowed = true;
        IngenicoPinEntryResponseStatus status = IngenicoPinEntryResponseStatus.getStatusById(exitTypeStr);
        if (status == IngenicoPinEntryResponseStatus.PIN_ENTERED) {
            final String encryptionSetting = configurationHelper.readConfigurationParameter(theWrapper, "6", "7");
            final IngenicoPinEntryEncryptionMethod encryptionMethod = IngenicoPinEntryEncryptionMethod
                    .getMethodById(encryptionSetting);
            final String pinDataResult = RbaOperation.getStringParam(PARAMETER_ID.P31_RES_PIN_DATA);
            final IngenicoPinEntryResponse pinEntryResponse = new IngenicoPinEntryResponse();
            pinEntryResponse.setEncryptionMethod(encryptionMethod);

            if (encryptionMethod == IngenicoPinEntryEncryptionMethod.DUKPT) {
                // the last 20 characters hold the KSN
                final int pinDataResultLength = pinDataResult.length();
                pinEntryResponse.setKsn(pinDataResult.substring(pinDataResultLength - 20, pinDataResultLength));
                pinEntryResponse.setPinData(pinDataResult.substring(0, pinDataResultLength - 20));
            } else {
                pinEntryResponse.setPinData(pinDataResult);
            }

            if (operationListener != null) {
                operationListener.onPinEntryDataAvailable(pinEntryResponse);
            }
        } else {
            if (operationListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper.convertPinEntryErrorToWrapperError(
                        status);
                operationListener.onPinEntryFailure(wrapperError);
            }
        }
    }

    /**
     * When Enter was pressed, the signature is read from the SDK, and a null result becomes
     * NoSignatureDataAvailable. Any other status is mapped to a failure.
     */
    private void handleSignatureCaptureResult() {
        IngenicoSignatureCaptureResponseStatus status = IngenicoRbaVariables.getSignatureCaptureStatus();
        if (status == IngenicoSignatureCaptureResponseStatus.KEY_PRESSED_ENTER) {
            String keyId = RbaOperation.getStringParam(PARAMETER_ID.P20_RES_KEY);
            commerceLogger.debug("[INGENICO] getVariable - P20_RES_KEY: " + keyId);

            IngenicoSignatureCaptureResponse response = IngenicoRbaVariables.getSignatureCaptureResponse(this);

            if (response != null) {
                if (operationListener != null) {
                    operationListener.onSignatureCaptureDataAvailable(response);
                }
            } else {
                if (operationListener != null) {
                    operationListener.onSignatureCaptureFailure(
                            IngenicoRbaWrapperError.SignatureCaptureError.NoSignatureDataAvailable);
                }
            }
        } else {
            if (operationListener != null) {
                IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper
                        .convertSignatureCaptureErrorToWrapperError(status);
                operationListener.onSignatureCaptureFailure(wrapperError);
            }
        }
    }

    /**
     * Forwards a write progress event with the raw file length text; the deploy listeners in this
     * class pass null there instead.
     */
    private void handleFileWriteStatus() {
        String statusStr = RbaOperation.getStringParam(PARAMETER_ID.P62_RES_STATUS);
        final IngenicoFileWriteStatus status = IngenicoFileWriteStatus.getFileWriteStatusById(statusStr);
        commerceLogger.debug("[INGENICO] getVariable - P62_RES_STATUS: " + statusStr);

        String lengthStr = RbaOperation.getStringParam(PARAMETER_ID.P62_RES_FILE_LENGTH);
        if (operationListener != null) {
            operationListener.onFileWriteStatusUpdate(status, lengthStr);
        }
    }

    // ===== Card-Present Security API´s =====
    public void loadMacSessionKey(IngenicoMacSessionKeyLoadRequest request) {
        configurationHelper.loadMacSessionKey(this, request, new IngenicoMacSessionKeyLoadOperationListener() {

            @Override
            public void onMacSessionKeyLoadFailure(IngenicoRbaWrapperError error) {
                commerceLogger.info("onMacSessionKeyLoadFailure :: {}", error);
                if (operationListener != null) {
                    operationListener.onMacSessionKeyLoadFailure(error);
                }
            }

            @Override
            public void onMacSessionKeyLoadStarted() {
                commerceLogger.info("onMacSessionKeyLoadStarted");
            }

            @Override
            public void onMacSessionKeyLoadSuccess() {
                commerceLogger.info("onMacSessionKeyLoadSuccess");
                if (operationListener != null) {
                    operationListener.onMacSessionKeyLoadSuccess();
                }
            }
        });
    }

    /**
     * Same adaptation for the combined load: the overall, MAC and PIN key successes are forwarded
     * separately, while each start is only logged.
     */
    public void loadSessionKeys(IngenicoSessionKeysLoadRequest request) {
        configurationHelper.loadSessionKeys(this, request, new IngenicoSessionKeysLoadOperationListener() {

            @Override
            public void onSessionKeysLoadFailure(IngenicoRbaWrapperError error) {
                commerceLogger.error("onSessionKeysLoadFailure :: {}", error);
                if (operationListener != null) {
                    operationListener.onSessionKeysLoadFailure(error);
                }
            }

            @Override
            public void onSessionKeysLoadStarted() {
                commerceLogger.info("onSessionKeysLoadStarted");
            }

            @Override
            public void onSessionKeysLoadSuccess() {
                commerceLogger.info("onSessionKeysLoadSuccess");
                if (operationListener != null) {
                    operationListener.onSessionKeysLoadSuccess();
                }
            }

            @Override
            public void onMacSessionKeyLoadStarted() {
                commerceLogger.info("onMacSessionKeyLoadStarted");
            }

            @Override
            public void onMacSessionKeyLoadSuccess() {
                commerceLogger.info("onMacSessionKeyLoadSuccess");
                if (operationListener != null) {
                    operationListener.onMacSessionKeyLoadSuccess();
                }
            }

            @Override
            public void onPinSessionKeyLoadStarted() {
                commerceLogger.info("onPinSessionKeyLoadStarted");
            }

            @Override
            public void onPinSessionKeyLoadSuccess() {
                commerceLogger.info("onPinSessionKeyLoadSuccess");
                if (operationListener != null) {
                    operationListener.onPinSessionKeyLoadSuccess();
                }
            }
        });
    }

    /**
     * Result and failure are forwarded. A null request fails with InvalidOperationParameters when
     * a listener is set.
     */
    public void startMacValueCalculation(IngenicoMacValueCalculationRequest request) {
        if (request != null) {
            final IngenicoOperation ingenicoOperation = new IngenicoOperation(this);
            ingenicoOperation.startMacValueCalculation(request, new IngenicoMacValueCalculationOperationListener() {

                @Override
                public void onMacValueCalculationDataAvailable(IngenicoMacValueCalculationResponse response) {
                    if (operationListener != null) {
                        operationListener.onMacValueCalculationDataAvailable(response);
                    }
                }

                @Override
                public void onMacValueCalculationFailure(IngenicoRbaWrapperError error) {
                    if (operationListener != null) {
                        operationListener.onMacValueCalculationFailure(error);
                    }
                }

                @Override
                public void onMacValueCalculationStarted() {
                }
            });

        } else if (operationListener != null) {
            operationListener.onMacValueCalculationFailure(IngenicoRbaWrapperError.GeneralError.InvalidOperationParameters);
        }
    }

    /**
     * A custom update is needed when a V4 reader lacks a saved daily reboot time, or when the
     * contactless pinless debit amount differs from the server's.
     */
    private boolean isUpdateRequired() {
        return hasSavedDailyRebootTime() || getEmvContactlessUpdateType() != EmvContactlessUpdateType.NONE;
    }

    // true when a V4 device has no daily reboot time saved
    private boolean hasSavedDailyRebootTime() {
        final IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
        if (deviceInformation != null && deviceInformation.isV4Device()) {
            // A blank value counts as not saved.
            String timeText = configurationHelper.readConfigurationParameter(this, "14", "5");
            return !StringUtil2.isNotBlank(timeText);
        }
        return false;
    }

    /**
     * Checks in order: the reader app version against the manifest minimum (skipped during a
     * firmware upgrade), then the configuration version, then the custom items. The first mismatch
     * sets pendingUpdateType and OUT_OF_DATE. Versions compare as case-insensitive strings, so
     * they need the same digit layout to order correctly. Null device information or a null
     * manifest throws.
     */
    public synchronized boolean isUpToDate() {
        commerceLogger.debug("checking firmware/acme versions..");
        final IngenicoDeviceInformation deviceInformation = getDeviceInformation(true);
        if (deviceInformation == null) {
            throw new IngenicoRbaWrapperException("deviceInformation was null", IngenicoRbaWrapperError.CommunicationError.IoError);
        }

        final String deviceAppVersion = deviceInformation.getAppVersion();
        final String deviceVersion = configurationHelper.getCustomConfigurationVersion(this);
        final String modelRaw = deviceInformation.getDeviceModel();
        final String model = modelRaw.toLowerCase();
        // The lowercase model and the update listener are stored in the helper before the manifest
        // is read.
        configurationHelper.setCardReaderModel(model);
        configurationHelper.setIngenicoRbaWrapperUpdateListener(updateListener);
        final ConfigurationBundleManifest manifest = configurationHelper.getCardReaderBundleManifest();
        if (manifest == null) {
            throw new IngenicoRbaWrapperException("manifest was null", IngenicoRbaWrapperError.ConfigurationUpdateError.ModelNotSupported);
        }
        final String fileAppVersion = manifest.getMinimumAppVersion();
        final String fileVersion = manifest.getVersion();

        // compare the app version of the device with the file
        if (deviceAppVersion.compareToIgnoreCase(fileAppVersion) < 0 && !firmwareUpgradeInProgress) {
            pendingUpdateType = UpdateType.FIRMWARE;
            configurationState = ConfigurationState.OUT_OF_DATE;
            return false;
        }

        // compare the configuration version in the file with the version on the device.
        if (deviceVersion == null || deviceVersion.compareToIgnoreCase(fileVersion) < 0) {
            pendingUpdateType = UpdateType.FENTERIO;
            configurationState = ConfigurationState.OUT_OF_DATE;
            return false;
        }

        if (isUpdateRequired()) {
            pendingUpdateType = UpdateType.CUSTOM;
            configurationState = ConfigurationState.OUT_OF_DATE;
            return false;
        }

        configurationState = ConfigurationState.UP_TO_DATE;
        return true;
    }

    /**
     * Acts on the type chosen by the last isUpToDate call: firmware, full bundle, or custom items
     * only. Missing device information or no pending type fails the update without touching the
     * reader.
     */
    public void doDeviceUpdate() {
        final IngenicoDeviceInformation deviceInformation = getDeviceInformation(true);
        if (deviceInformation == null) {
            commerceLogger.error("deviceInformation was null so cannot update");
            notifyUpdateFailed();
            return;
        }

        final UpdateType updateType = pendingUpdateType;
        if (updateType == null) {
            commerceLogger.debug("update type was null");
            notifyUpdateFailed();
            return;
        }

        commerceLogger.debug("update type requested: {}", updateType.name());

        switch (pendingUpdateType) {
        case FIRMWARE:
            startFirmwareUpdate();
            break;
        case FENTERIO:
            applyConfigurationUpdate(true);
            break;
        case CUSTOM:
            applyConfigurationUpdate(false);
            break;
        default:
            commerceLogger.debug("update type: {} is not supported", pendingUpdateType.name());
            notifyUpdateFailed();
            break;
        }
    }

    /**
     * Sets UPDATE_SHORT, announces the start, and applies either the full baseline bundle or the
     * default reboot time. It then deploys the contactless file without that step's own reboot and
     * reboots once. The reconnect reports success from handleDeviceConnected.
     */
    private void applyConfigurationUpdate(boolean applyFullBundle) {
        final ConfigurationBundleManifest manifest = configurationHelper.getCardReaderBundleManifest();
        if (manifest == null) {
            throw new IngenicoRbaWrapperException("manifest was null", IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
        }

        configurationState = ConfigurationState.UPDATE_SHORT;
        notifyUpdateStarting(UpdateType.FENTERIO);

        showDeviceUpdatingMessage();

        if (applyFullBundle) {
            try {
                commerceLogger.info("applying full config bundle");
                configurationHelper.applyBaselineBundle(this, manifest, isFirmwareUpgradeInProgress());
            } catch (IngenicoRbaWrapperException e) {
                return;
            }
        } else if (hasSavedDailyRebootTime()) {
            try {
                commerceLogger.info("applying default daily reboot time");
                // set the default reboot time when none is saved on the device
                configurationHelper.setDailyRebootTime(this, "0400");
            } catch (ParseException e) {
                commerceLogger.debug("failed to parse time; reboot time not changed");
                if (updateListener != null) {
                    updateListener.onDeviceUpdateSuccess(); // nothing to do, still need to notify listener
                }
                return;
            }
        }

        EmvContactlessUpdateType emvContactlessUpdateType;
        // After a full bundle, the contactless step only reapplies the pinless debit threshold
        // when it is enabled. Otherwise the difference from the reader decides.
        if (applyFullBundle) {
            // with a full bundle, apply the pinless debit threshold again when it is enabled
            emvContactlessUpdateType = EmvContactlessUpdateType.NONE;
            final IngenicoTerminalConfiguration terminalConfiguration = configurationHelper
                    .getServerTerminalConfiguration();
            if (terminalConfiguration != null && terminalConfiguration.getPinlessDebitPreference() != null &&
                    terminalConfiguration.getPinlessDebitPreference().isPinlessDebitEnabled()) {
                emvContactlessUpdateType = EmvContactlessUpdateType.PINLESS_DEBIT;
            }
        } else {
            emvContactlessUpdateType = getEmvContactlessUpdateType();
        }
        // true keeps the deploy from setting its own state or rebooting.
        deployEmvContactlessConfig(emvContactlessUpdateType, true);
        setRebooting(true);
        notifyConfigurationRebootRequired();
        commerceLogger.info("About to reboot device after update");
        rebootDevice(); // update complete - reboot the device
    }

    /**
     * Activates the shared base firmware file. On success, UPDATE_LONG makes the next reconnect
     * apply the full bundle. On failure the state becomes UNKNOWN and the failure is reported.
     */
    private void installDeployedFirmware() {
        final ConfigurationBundleManifest manifest = configurationHelper.getCardReaderBundleManifest();
        if (manifest == null) {
            throw new IngenicoRbaWrapperException("manifest was null", IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
        }

        configurationHelper.activateFile(manifest.getBaseFirmwareFile(),
                new IngenicoActivateFileListener() {
                    @Override
                    public void onSuccessfullyActivatedFile() {
                        commerceLogger.debug("IngenicoRbaWrapper::installDeployedFirmware - onSuccessfullyActivatedFile");
                        setRebooting(true);
                        if (IngenicoRbaWrapper.this.operationListener != null) {
                            IngenicoRbaWrapper.this.operationListener.onRebootDeviceStarting();
                        }
                        configurationState = ConfigurationState.UPDATE_LONG;
                    }

                    @Override
                    public void onFailedToActivateFile() {
                        commerceLogger.debug("IngenicoRbaWrapper::installDeployedFirmware - onFailedToActivateFile");
                        configurationState = ConfigurationState.UNKNOWN;
                        notifyUpdateFailed();
                    }
                });
    }

    /**
     * Deploys the pre-firmware files in manifest order and stops at the first that returns false.
     * An empty list returns true. Deploy exceptions are logged and rethrown.
     */
    private boolean deployPreFirmwareFiles(final ConfigurationBundleManifest manifest) {
        boolean ret = true;

        for (String filename : manifest.getPreFirmwareUpdateFiles()) {
            commerceLogger.info("Preparing to deploy: {} / {} / {}", configurationHelper.getCardReaderModel(),
                    configurationHelper.getTerminalCountryCode(), filename);

            try {
                ret = configurationHelper.deployResourceFile(configurationHelper.getCardReaderModel(),
                        configurationHelper.getTerminalCountryCode(), filename, true, Boolean.TRUE,
                        new PreFirmwareDeployListener(filename));
            }
            catch (IngenicoRbaWrapperException e) {
                commerceLogger.error("Error attempting to deploy: {} / {} / {} ({})",
                        configurationHelper.getCardReaderModel(), configurationHelper.getTerminalCountryCode(),
                        filename, e);
                throw e;
            }

            if (!ret) {
                break;
            }
        }

        return ret;
    }

    private void deployBaseFirmwareFile(final ConfigurationBundleManifest manifest) {
        // UPP devices on Android that are not on USB pull the firmware from a local file sharing server;
        // all other devices get the firmware file written directly
        IngenicoDeviceInformation ingenicoDeviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();

        // Without cached device information the reader is treated as non-UPP.
        boolean isUppDevice = (ingenicoDeviceInformation != null) && ingenicoDeviceInformation.isUppDevice();
        if (isUppDevice && platformAndroid && connectivitySettings.getECLConnectionType() != ECLConnectionType.USB) {
            commerceLogger
                    .debug("IngenicoRbaWrapper::deployBaseFirmwareFile - Starting file share server to perform the UPP FW update");

            final IngenicoPclFileSharingServer fileSharingServer = new IngenicoPclFileSharingServer(
                    fileSharingPort, fileSharingTimeoutMillis);
            final String cardReaderModel = configurationHelper.getCardReaderModel();

            fileSharingServer.shareFile(cardReaderModel, configurationHelper.getTerminalCountryCode(),
                    manifest.getBaseFirmwareFile(), new IngenicoPclFileSharingServerListener() {
                @Override
                public void onStarted() {
                    commerceLogger.debug("IngenicoRbaWrapper::deployBaseFirmwareFile - onStarted");
                    // The upgrade flag follows the server's life: set when it starts and cleared
                    // when it stops.
                    setFirmwareUpgradeInProgress(true);
                }

                @Override
                public void onStopped() {
                    commerceLogger.debug("IngenicoRbaWrapper::deployBaseFirmwareFile - onStopped");
                    setFirmwareUpgradeInProgress(false);
                }

                @Override
                public void onError() {
                    commerceLogger.debug("IngenicoRbaWrapper::deployBaseFirmwareFile - onError");
                    abortUpdate();
                }

                @Override
                public void onReadyToShareFile() {
                    commerceLogger.debug(
                            "IngenicoRbaWrapper::deployBaseFirmwareFile - onReadyToShareFile");

                    // Describes the download for the reader: the firmware name, client mode, this
                    // host's local address and the shared port. The delay, retry and timeout
                    // values are passed as given.
                    PBTConfiguration pbtConfiguration = new PBTConfiguration.Builder()
                            .fileName(
                                    manifest.getBaseFirmwareFile())
                            .mode(PBTConfiguration.Mode.CLIENT)
                            .ip(nornelinNetworkManager.getLocalIpAddress()).port(fileSharingPort).delayMs(30000)
                            .retry(3)
                            .timeoutMs(3000)
                            .build();

                    // The PBT file is deployed first, and once it is written the stream file
                    // follows. A false return aborts the update.
                    boolean isPBTDeployed = configurationHelper.deployPBTFile("LOCAL.TRDW.PBT", pbtConfiguration, new IngenicoDeployListener() {
                        @Override
                        public void onStatusUpdate(IngenicoFileWriteStatus status) {
                            commerceLogger.debug("IngenicoRbaWrapper::deployBaseFirmwareFile - Status: {}", status);
                        }

                        @Override
                        public void finishedWithError(IngenicoErrorResult error) {
                            commerceLogger.error("IngenicoRbaWrapper::deployBaseFirmwareFile - We got a problem {}", error);
                            abortUpdate();
                        }

                        @Override
                        public void finishedSuccessfully() {
                            commerceLogger.debug(
                                    "IngenicoRbaWrapper::deployBaseFirmwareFile - PBT file is downloaded");

                            configurationHelper.deployResourceFile(cardReaderModel,
                                    configurationHelper.getTerminalCountryCode(), "PROD-STREAM.OGZ", true, null,
                                    new IngenicoDeployListener() {
                                        @Override
                                        public void onStatusUpdate(IngenicoFileWriteStatus status) {
                                            if (IngenicoRbaWrapper.this.operationListener != null) {
                                                IngenicoRbaWrapper.this.operationListener.onFileWriteStatusUpdate(status,
                                                        null);
                                            }
                                            commerceLogger.debug("firmware update progress: {}", status);
                                        }

                                        @Override
                                        public void finishedWithError(IngenicoErrorResult error) {
                                            commerceLogger.error(
                                                    "firmware update error'd out during a file write operation: {} ",
                                                    error.getFileWriteStatusError() == null ? error.getProcessMessageError()
                                                            : error.getFileWriteStatusError());
                                            abortUpdate();
                                        }

                                        @Override
                                        public void finishedSuccessfully() {
                                            // Firmware is not yet activated. The reconnect leaves
                                            // connectionState in DISCONNECTED_UPDATING until
                                            // onFileDownloaded activates the firmware.
                                            configurationState = ConfigurationState.UPDATE_FIRMWARE_NOT_ACTIVATED;
                                            setRebooting(true);
                                            commerceLogger.info(
                                                    "firmware update finished successfully, will automatically reboot soon..");

                                            if (operationListener != null) {
                                                operationListener.onRebootDeviceStarting();
                                            }

                                            if (connectivitySettings instanceof InetConnectivitySettings) {
                                                disconnect(false);
                                            }
                                        }
                                    });
                        }
                    });

                    if (!isPBTDeployed) {
                        commerceLogger.error("IngenicoRbaWrapper::deployBaseFirmwareFile - PBT file was never deployed...");
                        abortUpdate();
                    }
                }

                @Override
                public void onFileDownloadStarted() {
                    commerceLogger.debug(
                            "IngenicoRbaWrapper::deployBaseFirmwareFile - onFileDownloadStarted");
                }

                @Override
                public void onFileDownloadStatus(int totalBytesWritten) {
                    commerceLogger.debug("IngenicoRbaWrapper::deployBaseFirmwareFile - onFileDownloadStatus");
                    commerceLogger.debug("IngenicoRbaWrapper::deployBaseFirmwareFile - BYTES DOWNLOADED: {}",
                            totalBytesWritten);
                }

                @Override
                public void onFileDownloaded() {
                    commerceLogger.debug("IngenicoRbaWrapper::deployBaseFirmwareFile - onFileDownloaded");
                    // The server is stopped before activation; a successful activation moves the
                    // update to UPDATE_LONG.
                    fileSharingServer.stopServer();

                    installDeployedFirmware();
                }
            });
        } else {
            final IngenicoDeployListener deployListener = new IngenicoDeployListener() {
                @Override
                public void onStatusUpdate(IngenicoFileWriteStatus status) {
                    if (operationListener != null) {
                        operationListener.onFileWriteStatusUpdate(status, null);
                    }
                    commerceLogger.debug("firmware update progress: {}", status);
                }

                @Override
                public void finishedWithError(IngenicoErrorResult error) {
                    commerceLogger.error("firmware update error'd out during a file write operation: {} ",
                            error.getFileWriteStatusError() == null ? error.getProcessMessageError()
                                    : error.getFileWriteStatusError());
                    abortUpdate();
                }

                @Override
                public void finishedSuccessfully() {
                    // rebooting is set so the coming disconnect keeps the update going. IP links
                    // are dropped here so that disconnect is processed.
                    setFirmwareUpgradeInProgress(false);
                    setRebooting(true);
                    commerceLogger.info("firmware update finished successfully, will automatically reboot soon..");
                    if (operationListener != null) {
                        operationListener.onRebootDeviceStarting();
                    }
                    if (connectivitySettings instanceof InetConnectivitySettings) {
                        disconnect(false);
                    }
                }
            };

            commerceLogger.info("Preparing to deploy: {} / {} / {}", configurationHelper.getCardReaderModel(),
                    configurationHelper.getTerminalCountryCode(), manifest.getBaseFirmwareFile());

            try {
                // Fast load is allowed only when the link is not IP-based or no settings are
                // known.
                final boolean allowFastLoad = connectivitySettings == null || !connectivitySettings.isIPBased();

                configurationHelper.deployResourceFile(configurationHelper.getCardReaderModel(),
                        configurationHelper.getTerminalCountryCode(), manifest.getBaseFirmwareFile(), allowFastLoad,
                        null, deployListener);
            } catch (IngenicoRbaWrapperException e) {
                commerceLogger.error("Error attempting to deploy: {} / {} / {} ({})",
                        configurationHelper.getCardReaderModel(), configurationHelper.getTerminalCountryCode(),
                        manifest.getBaseFirmwareFile(), e);
                throw e;
            }
        }
    }

    /**
     * The upgrade flag and UPDATE_LONG are set before any file is written, so a reboot during the
     * write is handled as a firmware update and the reconnect uses the long delay. The base
     * firmware is sent only if every pre-firmware deploy returned true.
     */
    private void startFirmwareUpdate() {
        final ConfigurationBundleManifest manifest = configurationHelper.getCardReaderBundleManifest();
        if (manifest == null) {
            throw new IngenicoRbaWrapperException("manifest was null", IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
        }

        configurationHelper.prepareForFirmwareUpdate(manifest);

        setFirmwareUpgradeInProgress(true);

        showDeviceUpdatingMessage();
        configurationState = ConfigurationState.UPDATE_LONG;

        commerceLogger.info("About to update firmware with: {}/{}", configurationHelper.getCardReaderModel(),
                manifest.getBaseFirmwareFile());

        notifyUpdateStarting(UpdateType.FIRMWARE);

        if (deployPreFirmwareFiles(manifest)) {
            deployBaseFirmwareFile(manifest);
        }
    }

    private void showDeviceUpdatingMessage() {
        IngenicoShowPredefinedMessageRequest showDeviceUpdateInProgressMessageRequest = new IngenicoShowPredefinedMessageRequest();
        showDeviceUpdateInProgressMessageRequest.setPredefinedMessageType(IngenicoPredefinedMessageType.DEVICE_UPDATING);
        IngenicoOperation.showPredefinedMessage(this, showDeviceUpdateInProgressMessageRequest, operationListener);
    }

    /**
     * Common failure end of the updates: clears the upgrade flag, sets UNKNOWN, takes the reader
     * off the update screen when connected, and reports the failure.
     */
    private void abortUpdate() {
        setFirmwareUpgradeInProgress(false);
        configurationState = ConfigurationState.UNKNOWN;
        if (isDeviceConnected()) {
            IngenicoOperation.putCardReaderInReadyToStartMode(this);
        }
        notifyUpdateFailed();
    }

    public void setBluetoothName(String blueToothName) {
        this.bluetoothName = blueToothName;
    }

    public String getBluetoothName() {
        return this.bluetoothName;
    }

    /**
     * Sets the requested language on the pinpad.
     * 
     * If the language code is "unknown" or "unset", nothing is sent to the pinpad and the
     * current language of the terminal configuration is returned.
     * If status refresh is not allowed at the moment, the language is not changed.
     * 
     * @param ingLangInfo the requested language
     * @return the language information set. It could be just as requested or altered
     */
    public ECLLanguageInformation setCurrentLanguage(ECLLanguageInformation ingLangInfo) {
        // A null request gets a new object holding the current language and country.
        if (ingLangInfo == null) {
            return new ECLLanguageInformation(configurationHelper.getTerminalConfiguration().getCurrentLanguageCode(),
                    configurationHelper.getTerminalCountryCode());
        }

        ECLLanguageCode langCode = ingLangInfo.getLanguageCode();

        // No specific language requested: report the current one
        if (langCode == ECLLanguageCode.UNKNOWN || langCode == ECLLanguageCode.UNSET) {
            ingLangInfo.setLanguageCode(configurationHelper.getTerminalConfiguration().getCurrentLanguageCode());
            ingLangInfo.setCountryCode(configurationHelper.getTerminalCountryCode());

            return ingLangInfo; // Nothing to do here
        }

        // Only the country is updated; the language field keeps the requested value even though
        // nothing was sent to the reader.
        if (!statusRefreshAllowed) {
            commerceLogger.info("IngenicoRbaWrapper::setCurrentLanguage cannot refresh status");
            ingLangInfo.setCountryCode(configurationHelper.getTerminalCountryCode());
            return ingLangInfo;
        }

        // Handle a specific language set case
        if (langCode != configurationHelper.getTerminalConfiguration().getCurrentLanguageCode()) {
            ECLLanguageCode ret = IngenicoRbaVariables.setCardReaderLanguage(this, langCode); // Set the language to the PinPad
            configurationHelper.getTerminalConfiguration().setCurrentLanguageCode(ret);

            return new ECLLanguageInformation(ret, configurationHelper.getTerminalCountryCode());
        } else if (ingLangInfo.getCountryCode() != configurationHelper.getTerminalCountryCode()) {
            // If we have the right language, at least update the country code when needed
            ingLangInfo.setCountryCode(configurationHelper.getTerminalCountryCode());

            return ingLangInfo;
        } else {
            // Don't do anything
            return ingLangInfo;
        }
    }

    /**
     * Reverts the pinpad's language to the default language of the terminal configuration.
     * 
     * @return ECLLanguageInformation The language information that was reverted back to
     */
    public ECLLanguageInformation resetCurrentLanguage() {
        ECLLanguageCode defaultCode = configurationHelper.getTerminalConfiguration().getDefaultLanguageCode();
        ECLLanguageCode currentCode = configurationHelper.getTerminalConfiguration().getCurrentLanguageCode();

        // Check to see if we're already at the default language, just return it
        if (defaultCode == currentCode) {
            return new ECLLanguageInformation(defaultCode, configurationHelper.getTerminalCountryCode());
        }

        // Revert to the default language in the terminal config
        ECLLanguageCode ret = IngenicoRbaVariables.revertToDefaultLanguage(this);        // Revert back to default language
        configurationHelper.getTerminalConfiguration().setCurrentLanguageCode(ret);         // Set the current language to the reverted language

        return new ECLLanguageInformation(ret, configurationHelper.getTerminalCountryCode());
    }

    /**
     * Tells the wrapper that the current language is no longer needed. The language is reverted
     * now, or once the inserted card is removed.
     */
    public void currentLanguageNotNeededAnymore() {
        // Nothing happens while disconnected. With a card inserted, the revert waits for the
        // card-removed event in handleCardStatus.
        if (isDeviceConnected()) {
            // Check if we can reset the pinpad back to its default language
            IngenicoOperation ingOp = new IngenicoOperation(this);
            IngenicoEmvStatusResponse emvStatus = ingOp.getEmvStatus();

            // Let the next insert happen in the prior language, don't revert yet
            if (emvStatus.getCardInsertedStatus() != IngenicoEmvCardInsertedStatus.INSERTED) {
                resetCurrentLanguage();
            } else {
                emvCardInserted = true;
            }
        }
    }

    /**
     * Method to return the current version of the RBA lib in use
     * 
     * @return String representation of the RBA version in use
     */
    public static String getRBAVersion() {
        return RbaOperation.getVersion();
    }

    /**
     * Disconnects from the current pinpad and connects again with the last set connection settings.
     * On Android this is only done for IP connections.
     * 
     * @param forceIt boolean used to override the Android platform check
     * @return true if disconnecting and connecting succeeded
     */
    public boolean disconnectAndConnectPinPad(boolean forceIt) {
        // Outcomes: a non-Android host always tries; Android without forceIt returns false;
        // Android with forceIt tries only on IP links. connectivitySettings must be set for the
        // Android check.
        if (!forceIt && platformAndroid) {
            commerceLogger.info("rbaWrapper.disconnectAndConnectPinPad: android platform do nothing");
            return false;
        }

        if (platformAndroid && !connectivitySettings.isIPBased()) {
            commerceLogger.info("rbaWrapper.disconnectAndConnectPinPad: android platform with non-IP does nothing");
            return false;
        }

        if (CardReaderConnection.INSTANCE
                .disconnectAndConnect(this, connectivitySettings, nornelinConnections, configurationHelper) == ERROR_ID.RESULT_SUCCESS) {
            return true;
        }

        return false;
    }

    public void setAllowConnectionNotificationsForOutsideListeners(boolean allowConnectionNotifications) {
        this.allowConnectionNotifications = allowConnectionNotifications;
    }

    void notifyReconnectingDevice() {
        if (connectionListener != null) {
            connectionListener.uponReconnectingDevice(ECLConnectionType.IP);
        }
    }

    private void notifyUpdateStarting(UpdateType updateType) {
        if (updateListener != null) {
            updateListener.onDeviceUpdateStarting(updateType);
        }
    }

    /**
     * Chooses the reboot notice from the update stage. The reconnect task calls this on every
     * retry after the first run.
     */
    private void notifyRebootRequired() {
        switch (configurationState) {
        case UPDATE_LONG:
        case UPDATE_FIRMWARE_NOT_ACTIVATED:
            notifyFirmwareRebootRequired();
            break;
        case UPDATE_SHORT:
            notifyConfigurationRebootRequired();
            break;
        case UPDATE_KEY:
            notifyEmvKeyRebootRequired();
            break;
        default:
            commerceLogger.debug("config state does not require reboot, skipping notification sending");
            break;
        }
    }

    private void notifyFirmwareRebootRequired() {
        if (updateListener != null) {
            commerceLogger.info("notify listener device will be rebooted after firmware update");
            updateListener.onDeviceRebootAfterFirmwareUpdate();
        }
    }

    private void notifyConfigurationRebootRequired() {
        if (updateListener != null) {
            commerceLogger.info("notify listener device will be rebooted after acme update");
            updateListener.onDeviceRebootAfterFenterioUpdate();
        }
    }

    private void notifyEmvKeyRebootRequired() {
        if (updateListener != null) {
            commerceLogger.info("notify listener device will be rebooted after emv key update");
            updateListener.onDeviceRebootAfterEMVKeyUpdate();
        }
    }

    private void notifyUpdateSucceeded() {
        if (updateListener != null) {
            updateListener.onDeviceUpdateSuccess();
        }
    }

    private void notifyUpdateFailed() {
        if (updateListener != null) {
            updateListener.onDeviceUpdateFailure(IngenicoRbaWrapperError.ConfigurationUpdateError.ConfigurationUpdateFailed);
        }
    }

    public void clearSessionKeys() {
        configurationHelper.clearSessionKeys();
    }

    private enum EmvContactlessUpdateType {
        NONE,
        GENERIC,
        PINLESS_DEBIT
    }

    /**
     * Compares the pinless debit amount stored for the reader with the server's expected value,
     * which is the threshold amount when pinless debit is enabled and empty otherwise. Equal
     * values give NONE. Expected "5000" with stored "" gives PINLESS_DEBIT, and expected "" with
     * stored "5000" gives GENERIC. Missing configuration or device information also gives NONE.
     */
    private EmvContactlessUpdateType getEmvContactlessUpdateType() {
        final IngenicoTerminalConfiguration terminalConfiguration = configurationHelper
                .getServerTerminalConfiguration();
        if (terminalConfiguration != null) {
            final IngenicoDeviceInformation deviceInformation = IngenicoDeviceState.getInstance().getDeviceInformation();
            if (deviceInformation != null) {
                String currentEmvContactlessPinlessDebitAmount = deviceInformation.getEmvClessPinlessDebitAmount();
                if (currentEmvContactlessPinlessDebitAmount == null) {
                    currentEmvContactlessPinlessDebitAmount = "";
                }

                final String expectedEmvContactlessPinlessDebitAmount;
                final ECLPinlessDebitPreference pinlessDebitPreference = terminalConfiguration
                        .getPinlessDebitPreference();
                if (pinlessDebitPreference != null && pinlessDebitPreference.isPinlessDebitEnabled()) {
                    expectedEmvContactlessPinlessDebitAmount = String
                            .valueOf(pinlessDebitPreference.getPinlessDebitThresholdAmount().getAmount());
                } else {
                    expectedEmvContactlessPinlessDebitAmount = "";
                }

                if (!currentEmvContactlessPinlessDebitAmount.equalsIgnoreCase(expectedEmvContactlessPinlessDebitAmount)) {
                    return expectedEmvContactlessPinlessDebitAmount.equalsIgnoreCase("") ?
                            EmvContactlessUpdateType.GENERIC : EmvContactlessUpdateType.PINLESS_DEBIT;
                }
            } else {
                commerceLogger.debug("deviceInformation was null so cannot update emv contactless config file");
            }
        } else {
            commerceLogger.debug("terminalConfiguration was null so cannot update emv contactless config file");
        }
        return EmvContactlessUpdateType.NONE;
    }

    /**
     * Deploys the bundled contactless file; for PINLESS_DEBIT it first raises the file's CVM
     * limits to the threshold. Run alone, it marks its own short update and reboots on success.
     * Inside a bundle update it leaves state and reboot to the caller. Every failure path calls
     * handleEmvContactlessDeployResult(false), which aborts the update.
     */
    private void deployEmvContactlessConfig(EmvContactlessUpdateType emvContactlessUpdateType, boolean fenterioUpdateInProgress) {
        if (emvContactlessUpdateType == EmvContactlessUpdateType.NONE) {
            return;
        }

        final String filename = emvClessFileName;
        InputStream inputStream = null;
        try {
            inputStream = IngenicoConfigurationHelper.getCardReaderBundleFileInputStream(configurationHelper.getCardReaderModel(), configurationHelper.getTerminalCountryCode(), filename);
            if (inputStream == null) {
                commerceLogger.debug("Couldn't access emv contactless config file {}", filename);
                handleEmvContactlessDeployResult(false, fenterioUpdateInProgress);
                return;
            }

            ECLMoney pinlessDebitAmount = null;
            if (emvContactlessUpdateType == EmvContactlessUpdateType.PINLESS_DEBIT) {
                final IngenicoTerminalConfiguration terminalConfiguration = configurationHelper
                        .getServerTerminalConfiguration();
                if (terminalConfiguration != null) {
                    final ECLPinlessDebitPreference pinlessDebitPreference = terminalConfiguration
                            .getPinlessDebitPreference();
                    if (pinlessDebitPreference != null) {
                        pinlessDebitAmount = pinlessDebitPreference.getPinlessDebitThresholdAmount();
                        if (pinlessDebitAmount != null) {
                            commerceLogger.debug("Updating emv contactless config with pinless debit amount {}",
                                    String.valueOf(pinlessDebitAmount.getAmount()));
                            // applyPinlessDebitAmount closes the original stream and returns a new
                            // one, or null on failure.
                            inputStream = applyPinlessDebitAmount(filename, inputStream, pinlessDebitAmount);
                            if (inputStream == null) {
                                handleEmvContactlessDeployResult(false, fenterioUpdateInProgress);
                                return;
                            }
                        }
                    }
                }
            }

            // A single space is stored when no amount was applied.
            final String pinlessDebitAmountString = (pinlessDebitAmount != null) ?
                    String.valueOf(pinlessDebitAmount.getAmount()) : " ";

            if (!fenterioUpdateInProgress) {
                configurationState = ConfigurationState.UPDATE_SHORT;
                notifyUpdateStarting(UpdateType.CUSTOM);
                showDeviceUpdatingMessage();
            }

            final IngenicoDeployListener deployListener = new IngenicoDeployListener() {
                @Override
                public void onStatusUpdate(IngenicoFileWriteStatus status) {
                    commerceLogger.debug("Updating emv contactless config file to {} progress: {}", filename, status);
                    if (operationListener != null) {
                        operationListener.onFileWriteStatusUpdate(status, null);
                    }
                }

                @Override
                public void finishedWithError(IngenicoErrorResult error) {
                    commerceLogger.debug("Unable to deploy emv contactless config file {} to device", filename);
                    handleEmvContactlessDeployResult(false, fenterioUpdateInProgress);
                }

                @Override
                public void finishedSuccessfully() {
                    commerceLogger.debug("Updated emv contactless config file to {}", filename);
                    // The stored value is what getEmvContactlessUpdateType later compares with the
                    // server value.
                    configurationHelper.setEmvClessPinlessDebitAmount(IngenicoRbaWrapper.this,
                            pinlessDebitAmountString, true);
                    handleEmvContactlessDeployResult(true, fenterioUpdateInProgress);
                }
            };

            commerceLogger.debug("Updating emv contactless config file to {}...", filename);
            configurationHelper.deployInputStream(filename, inputStream, deployListener);
        } catch (Exception e) {
            commerceLogger.debug("Unexpected problem during emv contactless config file update: {}", e.toString());
            handleEmvContactlessDeployResult(false, fenterioUpdateInProgress);
        } finally {
            // Closes whichever stream is current; when the stream was replaced,
            // applyPinlessDebitAmount has already closed the original.
            closeQuietly(inputStream);
        }
    }

    /**
     * For each entry of commonDebitAids, the CVM limit node's text, with spaces removed, is read
     * as a decimal number and replaced only when the threshold is higher, so limits are raised and
     * never lowered. For example, threshold 5000 replaces " 00 00 00 00 25 00 " (2500) with " 00
     * 00 00 00 50 00 ", while a limit of 10000 stays.
     */
    private InputStream applyPinlessDebitAmount(String filename, InputStream inputStream, ECLMoney pinlessDebitAmount) {
        try {
            final Document emvClessPinlessDebitXmlDocument = constructXMLDocument(filename, inputStream, operationListener, commerceLogger);
            if (emvClessPinlessDebitXmlDocument != null) {
                long pinlessDebitAmountLong = pinlessDebitAmount.getAmount();
                final String pinlessDebitAmountString = transformAmountToRbaEmvString(pinlessDebitAmountLong, 12);
                for (String commonDebitAid : commonDebitAids) {
                    final Node cvmLimitNode = EmvXmlKeyUtil.findCvmLimitNode(emvClessPinlessDebitXmlDocument, commonDebitAid);
                    if (cvmLimitNode != null) {
                        String cvmLimitText = cvmLimitNode.getTextContent().replaceAll(" ","");
                        Long cvmLimitLong = Long.valueOf(cvmLimitText);
                        if (pinlessDebitAmountLong > cvmLimitLong) {
                            cvmLimitNode.setTextContent(pinlessDebitAmountString);
                            commerceLogger.debug("cvm limit updated for " + commonDebitAid + ": " + pinlessDebitAmountString);
                        }
                    }
                }
                return documentToInputStream(emvClessPinlessDebitXmlDocument);
            }
        } catch (Exception e) {
            commerceLogger.debug("Unexpected problem while generating emv contactless pinless debit config file: {}", e.getMessage());
        } finally {
            closeQuietly(inputStream);
        }
        // On a parse failure or any exception, null is returned, so the file is not deployed.
        return null;
    }

    /**
     * Close errors are logged and otherwise ignored.
     */
    private static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                commerceLogger.debug("Couldn't close stream: {}", e.getMessage());
            }
        }
    }

    // Zero-pads the amount and writes it as space separated byte pairs, e.g. " 00 00 00 00 12 34 "
    public String transformAmountToRbaEmvString(long amountInLong, int maxLength) {
        final String amountString = String.valueOf(amountInLong);
        // Worked through: 1234 with maxLength 12 gets 8 zeros, giving "000000001234", which is
        // then split into pairs. An amount with more digits than maxLength is used unpadded.
        final int padLength = maxLength - amountString.length();
        String amountPadded;
        if (padLength > 0) {
            amountPadded = String.format("%0" + padLength + "d", 0) + amountString;
        } else {
            amountPadded = amountString;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" ");
        // Steps two characters at a time, so the padded text needs an even length; padding to 12
        // gives that for amounts of up to 12 digits.
        for (int i = 0; i < amountPadded.length(); i = i + 2) {
            stringBuilder.append(amountPadded.substring(i, i + 2));
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * A failure always aborts the update. A success reboots only for a standalone contactless
     * update, because a bundle update reboots on its own afterwards.
     */
    private void handleEmvContactlessDeployResult(boolean updatedSuccessfully, boolean fenterioUpdateInProgress) {
        if (!updatedSuccessfully) {
            abortUpdate();
        } else if (!fenterioUpdateInProgress) {
            commerceLogger.debug("About to reboot device after emv contactless configuration file update");
            notifyConfigurationRebootRequired();
            rebootDevice();
        }
    }

    // == Inner Class for long Operation Handling of Events=

    private class PreFirmwareDeployListener implements IngenicoDeployListener {
        /**
         * Reports the progress of one pre-firmware file to the operation listener with a null
         * length. Failure clears the upgrade flag, sets UNKNOWN and reports the update failure;
         * success is only logged.
         */
        private final String filename;

        PreFirmwareDeployListener(String filename) {
            this.filename = filename;
        }

        @Override
        public void onStatusUpdate(IngenicoFileWriteStatus status) {
            if (operationListener != null) {
                operationListener.onFileWriteStatusUpdate(status, null);
            }
            commerceLogger.debug("pre firmware file [{}] update progress: {}", filename, status);
        }

        @Override
        public void finishedWithError(IngenicoErrorResult error) {
            setFirmwareUpgradeInProgress(false);
            configurationState = ConfigurationState.UNKNOWN;
            commerceLogger.error("pre firmware file [{}] update error'd out during a file write operation: {} ",
                    filename, error.getFileWriteStatusError() == null ? error.getProcessMessageError()
                            : error.getFileWriteStatusError());
            notifyUpdateFailed();
        }

        @Override
        public void finishedSuccessfully() {
            commerceLogger.info("pre firmware file [{}] update finished successfully", filename);
        }
    }

    private class OnDemandResponseHandler extends DefaultResponseHandler {
        /**
         * Receives SDK responses queued by CommandResponseQueue and routes each to the matching
         * result handler of the outer wrapper; several only log.
         */
        private final IngenicoRbaWrapper wrapper;

        OnDemandResponseHandler(IngenicoRbaWrapper theWrapper) {
            wrapper = theWrapper;
        }

        @Override
        public void handleEmvAuthorizationConfirmation(EmvAuthorizationConfirmationResponse response) {
            // Forwarded to the stored transaction flow, and dropped when there is none.
            commerceLogger.debug(
                    "IngenicoRbaWrapper.OnDemandResponseHandler.handleEmvAuthorizationConfirmation");

            if (transactionFlow != null) {
                transactionFlow.handleEmvAuthorizationConfirmation(response);
            }
        }

        @Override
        public void handleOffline(OfflineResponse response) {
            commerceLogger.debug("------------------------------- onMessage_M00_OFFLINE");
        }

        @Override
        public void handleCardRead(CardReadResponse responseCardRead) {
            // On success, the response's card data is wrapped in a card read response; other exit
            // states are mapped to errors.
            IngenicoCardReadExitStatus exitType = responseCardRead.getExitStatus();

            if (exitType == IngenicoCardReadExitStatus.SUCCESS) {
                IngenicoCardReadResponse response = new IngenicoCardReadResponse();
                IngenicoCardData cardData = responseCardRead.getCardData(wrapper);
                response.setCardData(cardData);

                if (operationListener != null) {
                    operationListener.onCardReadDataAvailable(response);
                }
            } else {
                if (operationListener != null) {
                    IngenicoRbaWrapperError wrapperError = IngenicoRbaErrorMapper
                            .convertCardReadErrorToWrapperError(exitType);
                    operationListener.onCardReadFailure(wrapperError);
                }
            }
        }

        @Override
        public void handleCardStatus(CardStatusResponse response) {
            // On removal, in order: the surcharge-declined approval is shown once (the flag is
            // reset as it is read), a deferred language revert runs, CARD_REMOVED is sent when the
            // flow had prompted for removal, and the reader returns to ready-to-start.
            if (response.getCardStatus() == IngenicoCardStatus.REMOVED) {
                if (transactionFlow != null && transactionFlow.getAndSetDisplayTransactionApprovalWithSurchargeDeclined(false)) {
                    IngenicoOperation.displayApprovalWithSurchargeDeclined(wrapper);
                }

                if (emvCardInserted) {
                    emvCardInserted = false;
                    resetCurrentLanguage();
                }

                if (transactionFlow != null && transactionFlow.isCardRemovedPromptNotificationSent()) {
                    transactionFlow.setCardRemovedPromptNotificationSent(false);
                    transactionFlow.sendStatusUpdate(IngenicoRbaWrapperStatus.CARD_REMOVED);
                }

                commerceLogger.debug("Card removed, put the terminal in ready to start mode");
                IngenicoOperation.putCardReaderInReadyToStartMode(wrapper);
            }
            commerceLogger.debug("------------------------------- onMessage_M09_CARD_STATUS");
        }

        @Override
        public void handleHardReset(HardResetResponse response) {
            commerceLogger.debug("------------------------------- onMessage_M10_HARD_RESET");
        }

        @Override
        public void handleAmount(AmountResponse response) {
            commerceLogger.debug("------------------------------- onMessage_M13_AMOUNT");
        }

        @Override
        public void handleSignature(SignatureResponse response) {
            handleSignatureCaptureResult();
        }

        @Override
        public void handleNumericInput(NumericInputResponse response) {
            commerceLogger.debug("------------------------------- onMessage_M21_NUMERIC_INPUT");
        }

        @Override
        public void handleFormEntry(FormEntryResponse response) {
            handleFormEntryResult();
        }

        @Override
        public void handlePinEntry(PinEntryResponse response) {
            handlePinEntryResult(wrapper);
        }

        @Override
        public void handleDiscoverDevices(DiscoverDevicesResponse response) {
            releaseDeviceDiscovery();
        }

        @Override
        public void handleAuthorization(AuthorizationResponse response) {
            handleAuthorizationRequest();
        }

        @Override
        public void handleFileWrite(FileWriteResponse response) {
            handleFileWriteStatus();
        }

        @Override
        public void handleManualCardEntry(ManualCardEntryResponse response) {
            commerceLogger.debug("------------------------------- onMessage_M19_BIN_LOOKUP");
            // The mode is fixed, so expiry date and CVV are always requested with the returned PAN
            // details.
            IngenicoManualCardEntryMode mode = IngenicoManualCardEntryMode.EXP_DATE_AND_CVV_REQUIRED;
            PanDetails details = response.getManualCardEntryData();
            IngenicoOperation ingenicoOperation = new IngenicoOperation(wrapper);
            ingenicoOperation.sendManualCardEntryData(mode, details);
        }
    }

}
