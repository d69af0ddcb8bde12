/*
 * Wraps the reader API behind one object whose volatile fields hold the search manager, the
 * connected reader's manager and device, its information, and the connecting, connected and
 * card-read flags. Connecting is a chain of asynchronous replies: initialize reports onConnected,
 * then the capabilities read, the version read and configureReader each start inside the previous
 * reply, and only the end of that chain tells the connection listeners. Reader configuration and
 * key loading share runSteps, which sends reader commands one after another and stops at the first
 * failed reply. Card reads, key updates, status, update and up-to-date calls all go through
 * getConnectedDeviceManager first and report to whatever listener is set when they run. Static
 * helpers turn reader replies into the wrapper's errors, statuses, battery information and card
 * data.
 */
package com.fenterio.terminal.roam;

import com.fenterio.terminal.roam.connectivity.RuaDeviceFindListener;
import com.fenterio.terminal.roam.connectivity.RuaDeviceLedPairingListener;
import com.fenterio.terminal.roam.connectivity.RuaDevicePairingListener;
import com.fenterio.terminal.roam.connectivity.RuaLedPairingConfirmation;
import com.fenterio.terminal.roam.dto.RuaCardData;
import com.fenterio.terminal.roam.dto.RuaCardReadRequest;
import com.fenterio.terminal.roam.dto.RuaCardReadResponse;
import com.fenterio.terminal.roam.dto.RuaDeviceInformation;
import com.fenterio.terminal.roam.dto.RuaDeviceStatusInformation;
import com.fenterio.terminal.roam.dto.RuaDeviceStatusResponse;
import com.fenterio.terminal.roam.dto.RuaEmvCapkUpdateRequest;
import com.fenterio.terminal.roam.dto.RuaEmvCapkUpdateResponse;
import com.fenterio.terminal.roam.error.RuaWrapperError;
import com.fenterio.terminal.roam.models.UpdateType;
import com.fenterio.terminal.roam.transaction.RuaTrackDataFormat;
import com.fenterio.terminal.roam.transaction.RuaTransactionFlowFactory;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nornelin.content.Context;
import nornelin.content.android.AndroidContext;
import nornelin.hardware.Connections;

/**
 * The project's wrapper around the reader API: finds, pairs, connects and releases a reader of
 * the second card-reader family, reads cards, loads EMV keys and the project's reader
 * configuration, reports the reader's status, and hands out the transaction flow.
 */
public class RoamRuaWrapper {

    private static final Logger logger = LoggerFactory.getLogger(RoamRuaWrapper.class);

    /**
     * Reported as the SDK version in the device information built at connect and by getRuaVersion.
     */
    private static final String RUA_VERSION = "1.0";
    /**
     * Key under which startEmvCapkUpdate stores the key date in the persistent settings and
     * getEmvKeyDate reads it back.
     */
    static final String SETTING_EMV_KEY_DATE = "rua.emvCapkDate";
    /**
     * Stamped into the device information at connect and again after a successful doDeviceUpdate;
     * isUpToDate compares the stored value with this one.
     */
    static final String CONFIG_VERSION = "1";

    /** Common debit AIDs of US networks: a card using one of them pays no credit surcharge. */
    static final Set<String> DEBIT_AIDS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("A0000000042203", "A0000000980840")));

    /** The applications the reader is configured to accept. */
    static final List<String> SUPPORTED_AIDS = Collections.unmodifiableList(Arrays.asList(
            "A0000000031010", "A0000000041010", "A000000025010801", "A0000001523010", "A0000000651010",
            "A0000000042203", "A0000000980840"));

    /** Data the reader returns when it asks for the amount. */
    static final List<Parameter> AMOUNT_DOL = Collections.unmodifiableList(Arrays.asList(
            Parameter.ApplicationIdentifier, Parameter.ApplicationLabel));

    /** Data the reader returns with the card's online request (ARQC). */
    static final List<Parameter> ONLINE_DOL = Collections.unmodifiableList(Arrays.asList(
            Parameter.ApplicationCryptogram, Parameter.CryptogramInformationData, Parameter.IssuerApplicationData,
            Parameter.UnpredictableNumber, Parameter.ApplicationTransactionCounter, Parameter.TerminalVerificationResults,
            Parameter.TransactionDate, Parameter.TransactionType, Parameter.AmountAuthorizedNumeric,
            Parameter.TransactionCurrencyCode, Parameter.ApplicationInterchangeProfile, Parameter.TerminalCountryCode,
            Parameter.AmountOtherNumeric, Parameter.CardholderVerificationMethodResults, Parameter.TerminalCapabilities,
            Parameter.TerminalType, Parameter.PANSequenceNumber, Parameter.DedicatedFileName, Parameter.ApplicationLabel,
            Parameter.CardExpDate, Parameter.InterfaceDeviceSerialNumber, Parameter.POSEntryMode,
            Parameter.KSN, Parameter.EncryptedTrack));

    /** Data the reader returns with the card's final answer. */
    static final List<Parameter> RESPONSE_DOL = Collections.unmodifiableList(Arrays.asList(
            Parameter.CryptogramInformationData, Parameter.ApplicationCryptogram, Parameter.TerminalVerificationResults,
            Parameter.TransactionStatusInformation, Parameter.IssuerScriptResults, Parameter.CardholderVerificationMethodResults,
            Parameter.AuthorizationResponseCode, Parameter.ApplicationTransactionCounter, Parameter.IssuerApplicationData));

    private final Connections connections;
    /**
     * Null unless the constructor received an AndroidContext; search, connect and pair then only
     * report completion or failure and never touch the reader API.
     */
    private final android.content.Context context;
    private final boolean isAndroid;
    /**
     * Copy-on-write, so a listener can be added or removed while a notify loop is iterating
     * without disturbing that loop.
     */
    private final List<RuaWrapperConnectionListener> connectionListeners = new CopyOnWriteArrayList<RuaWrapperConnectionListener>();
    /**
     * Readers reported by searches, keyed by nameOf; connect and pair look names up here. This
     * class only ever puts entries, so a name seen in an earlier search stays connectable, and a
     * later reader with the same name replaces it.
     */
    private final Map<String, Device> foundDevices = new ConcurrentHashMap<String, Device>();
    private final RuaTransactionFlowFactory transactionFlowFactory = new RuaTransactionFlowFactory(this);

    private volatile RoamRuaWrapperOperationListener operationListener;
    private volatile RuaWrapperUpdateListener updateListener;
    private volatile RuaDeviceLedPairingListener ledPairingListener;
    private volatile RuaPersistentSettingsInterface persistentSettings;
    private volatile boolean isProduction;
    /**
     * Manager of the latest search; stopFindingDevices cancels through it, and each new search
     * replaces it.
     */
    private volatile DeviceManager searchManager;
    /**
     * Manager of the reader being connected or connected; set by connect and cleared only by
     * notifyDisconnected.
     */
    private volatile DeviceManager deviceManager;
    private volatile Device connectedDevice;
    private volatile RuaDeviceInformation deviceInformation;
    /**
     * True from connect until the configuration chain ends or the link drops; linkDown uses it to
     * report a lost link as a failed connect rather than a disconnect.
     */
    private volatile boolean connecting;
    /**
     * Set by onConnected before the reader is read and configured, so it is already true while
     * connecting is still true.
     */
    private volatile boolean connected;
    /**
     * True while a swipe wait runs; cancelCardRead refuses to act unless it is set.
     */
    private volatile boolean cardReadInProgress;
    /**
     * Makes the swipe reply that follows a cancel report onCancelCardReadCompleted instead of card
     * data or a failure.
     */
    private volatile boolean cardReadCancelRequested;
    /**
     * Written through setSelectedApplicationIdentifier and read only by bypassCreditSurcharge.
     */
    private volatile String selectedApplicationIdentifier;
    /** The Bluetooth address the connected reader reported, at which it is paired. */
    private volatile String pairingAddress;
    /** The name of the reader that reported pairingAddress. */
    private volatile String pairingAddressName;

    public RoamRuaWrapper(Connections connections, Context context, boolean isAndroid) {
        this.connections = connections;
        // Any Context other than an AndroidContext leaves the platform context null, which
        // disables search, connect and pair.
        this.context = context instanceof AndroidContext ? ((AndroidContext) context).getContext() : null;
        this.isAndroid = isAndroid;
    }

    public static String getRuaVersion() {
        return RUA_VERSION;
    }

    public void setIsProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }

    public void setRuaPersistentSettings(RuaPersistentSettingsInterface persistentSettings) {
        this.persistentSettings = persistentSettings;
    }

    public void addWrapperConnectionListener(RuaWrapperConnectionListener listener) {
        // A listener added twice keeps one entry, so each notification reaches it once.
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeWrapperConnectionListener(RuaWrapperConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void setWrapperOperationListener(RoamRuaWrapperOperationListener listener) {
        operationListener = listener;
    }

    public void setWrapperUpdateListener(RuaWrapperUpdateListener listener) {
        updateListener = listener;
    }

    public void setLedPairingListener(RuaDeviceLedPairingListener listener) {
        ledPairingListener = listener;
    }

    public RuaTransactionFlowFactory getTransactionFlowFactory() {
        return transactionFlowFactory;
    }

    public RuaDeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    /**
     * True when the card in the running transaction chose a debit application, which pays no
     * credit surcharge.
     */
    public boolean bypassCreditSurcharge() {
        // Read once into a local because another thread may change the field; upper-casing lets a
        // lower-case hex AID still match the set.
        String aid = selectedApplicationIdentifier;
        return aid != null && DEBIT_AIDS.contains(aid.toUpperCase(Locale.US));
    }

    // ---------------------------------------------------------------- search

    public void findDevices(RuaDeviceFindListener listener, EnumSet<ConnectivitySettings.ConnectivityType> connectivityTypes) {
        // Each connectivity type maps to exactly one link type; an empty set gives an empty link
        // list for the search.
        List<CommunicationType> types = new ArrayList<CommunicationType>();
        for (ConnectivitySettings.ConnectivityType type : connectivityTypes) {
            types.add(toCommunicationType(type));
        }
        search(listener, types);
    }

    /**
     * Finds the readers plugged into the audio jack: connected, one that reports a Bluetooth
     * address can be paired by LED sequence.
     */
    public void findPairableDevices(RuaDeviceFindListener listener) {
        search(listener, Collections.singletonList(CommunicationType.AudioJack));
    }

    public void stopFindingDevices() {
        DeviceManager manager = searchManager;
        // Does nothing when no search has ever been started.
        if (manager != null) {
            manager.cancelSearch();
        }
    }

    private void search(final RuaDeviceFindListener listener, List<CommunicationType> types) {
        // Without a platform context, or when not on Android, the search ends at once with no
        // readers reported.
        if (context == null || !isAndroid) {
            listener.ruaDeviceSearchDone();
            return;
        }
        // This model's manager reaches all three links; the model of each reader found is told by
        // its name.
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
        // Kept so stopFindingDevices can cancel this search.
        searchManager = manager;
        manager.searchDevices(context, Boolean.TRUE, DeviceManager.DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, null, null,
                types, new SearchListener() {
                    @Override
                    public void onDeviceDiscovered(Device device) {
                        String name = nameOf(device);
                        // nameOf gives null only when both name and identifier are missing; such a
                        // reader could never be looked up by connect, so it is not reported.
                        if (name == null) {
                            return;
                        }
                        // Stored before the listener hears of it, so a connect made from inside
                        // ruaDeviceFound already finds the reader.
                        foundDevices.put(name, device);
                        listener.ruaDeviceFound(name, toConnectivityType(device.getConnectionType()));
                    }

                    @Override
                    public void onDiscoveryComplete() {
                        listener.ruaDeviceSearchDone();
                    }
                });
    }

    static String nameOf(Device device) {
        // An empty or null name falls back to the identifier, so a reader advertising no name is
        // known by its identifier.
        return device.getName() != null && !device.getName().isEmpty() ? device.getName() : device.getIdentifier();
    }

    /**
     * The reader model, told by the model name in the reader's name (its Bluetooth or USB
     * product name); a reader whose name names none is taken for the most capable model of its
     * link.
     */
    static DeviceType deviceTypeOf(Device device) {
        // A null name becomes empty so the contains checks still run; then only the link decides,
        // audio jack giving RP350x and any other link RP750x.
        String name = device.getName() == null ? "" : device.getName().toUpperCase(Locale.US);
        CommunicationType link = device.getConnectionType();
        // Checks run in this order and the first match wins; for example "moby5500-x" upper-cases
        // to contain "MOB55" and gives MOBY5500.
        if (name.contains("MOB30")) {
            return DeviceType.MOBY3000;
        } else if (name.contains("MOB55")) {
            return DeviceType.MOBY5500;
        } else if (name.contains("MOB65")) {
            return DeviceType.MOBY6500;
        } else if (name.contains("MOB85") || name.contains("MOBX5")) {
            return DeviceType.MOBY8500;
        } else if (name.contains("RP45")) {
            // RP45 is the only family whose model also depends on the link: USB gives the USB
            // model, any other link the Bluetooth one.
            return link == CommunicationType.Usb ? DeviceType.RP45USB : DeviceType.RP45BT;
        } else if (name.contains("RP35") || link == CommunicationType.AudioJack) {
            return DeviceType.RP350x;
        }
        return DeviceType.RP750x;
    }

    static CommunicationType toCommunicationType(ConnectivitySettings.ConnectivityType type) {
        switch (type) {
            case AUDIO:
                return CommunicationType.AudioJack;
            case USB:
                return CommunicationType.Usb;
            case BLUETOOTH:
            // BLUETOOTH, and any value not listed, maps to the Bluetooth link.
            default:
                return CommunicationType.Bluetooth;
        }
    }

    static ConnectivitySettings.ConnectivityType toConnectivityType(CommunicationType type) {
        switch (type) {
            case AudioJack:
                return ConnectivitySettings.ConnectivityType.AUDIO;
            case Usb:
                return ConnectivitySettings.ConnectivityType.USB;
            case Bluetooth:
            // Any link other than audio jack or USB is reported as Bluetooth.
            default:
                return ConnectivitySettings.ConnectivityType.BLUETOOTH;
        }
    }

    // ---------------------------------------------------------------- connection

    /**
     * Opens the reader found under this name (or with this Bluetooth address), reads what it is
     * and loads the project's configuration; the connection listeners then get onDeviceConnect.
     */
    public void connect(String name) {
        // A connect for the reader already connected re-announces it with the stored information;
        // any other name while connected fails with AlreadyConnected and leaves the connection
        // alone.
        if (connected) {
            Device current = connectedDevice;
            if (current != null && name != null && name.equals(nameOf(current))) {
                notifyConnected(deviceInformation);
            } else {
                notifyConnectFailure(RuaWrapperError.CommunicationError.AlreadyConnected);
            }
            return;
        }
        // A null name is never looked up and ends in DeviceNotConnected below.
        Device found = name == null ? null : foundDevices.get(name);
        // A name that was not found but is six colon-separated hex pairs, such as
        // "00:11:22:AA:BB:CC", becomes a Bluetooth reader of unknown model with that text as both
        // name and identifier.
        if (found == null && name != null && name.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            found = new Device(DeviceType.UNKNOWN, CommunicationType.Bluetooth, name, name);
        }
        if (found == null || context == null) {
            notifyConnectFailure(RuaWrapperError.CommunicationError.DeviceNotConnected);
            return;
        }
        // For an address-built reader the name holds no model string and the link is Bluetooth, so
        // this gives RP750x.
        DeviceType type = deviceTypeOf(found);
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(type);
        // A null manager means the reader API offers none for this model, and the connect fails
        // before any state is changed.
        if (manager == null) {
            notifyConnectFailure(RuaWrapperError.DeviceError.ModelNotSupported);
            return;
        }
        // Rebuilt so the device carries the model chosen by deviceTypeOf while keeping the found
        // link, name, identifier and parameters.
        Device device = new Device(type, found.getConnectionType(), found.getName(), found.getIdentifier(),
                found.getParameters());
        // These fields are set before initialize so the status handler and readDeviceInformation
        // find them when onConnected arrives.
        deviceManager = manager;
        connectedDevice = device;
        connecting = true;
        manager.activateDevice(device);
        // The connect finishes asynchronously: ReaderStatusHandler.onConnected starts the
        // information and configuration chain.
        manager.initialize(context, new ReaderStatusHandler());
    }

    public void disconnect() {
        DeviceManager manager = deviceManager;
        // With no reader manager the state is cleared at once; notifyDisconnected only tells
        // listeners if connected was true.
        if (manager == null) {
            notifyDisconnected();
            return;
        }
        // State is cleared and listeners told only once the API reports the release done.
        manager.release(new ReleaseHandler() {
            @Override
            public void done() {
                notifyDisconnected();
            }
        });
    }

    public DeviceManager getConnectedDeviceManager() throws RuaWrapperException {
        DeviceManager manager = deviceManager;
        // Both the flag and the manager must be present; since connected turns true at
        // onConnected, callers can get the manager while configuration is still running.
        if (!connected || manager == null) {
            throw new RuaWrapperException(RuaWrapperError.CommunicationError.DeviceNotConnected);
        }
        return manager;
    }

    /**
     * Receives the link events of the connection opened by connect.
     */
    private final class ReaderStatusHandler implements DeviceStatusHandler {
        @Override
        public void onConnected() {
            // A repeated onConnected is ignored so the information read and configuration run once
            // per connection.
            if (connected) {
                return;
            }
            connected = true;
            readDeviceInformation();
        }

        @Override
        public void onDisconnected() {
            linkDown(RuaWrapperError.CommunicationError.DeviceNotConnected);
        }

        @Override
        public void onError(String message) {
            logger.warn("reader link error: {}", message);
            linkDown(RuaWrapperError.CommunicationError.IoError);
        }
    }

    /**
     * While connecting, a lost link is a connect failure and listeners get this error; after a
     * completed connect it is a disconnect; with neither flag set nothing is reported.
     */
    private void linkDown(RuaWrapperError error) {
        if (connecting) {
            connecting = false;
            connected = false;
            notifyConnectFailure(error);
        } else if (connected) {
            notifyDisconnected();
        }
    }

    /**
     * Builds the device information in three stages: fields known from the device, then the
     * capabilities reply for the serial number, then the version reply; each reply starts the next
     * request and any failed reply ends the connect through connectFailed.
     */
    private void readDeviceInformation() {
        final DeviceManager manager = deviceManager;
        final RuaDeviceInformation information = new RuaDeviceInformation();
        final Device device = connectedDevice;
        information.setDeviceName(nameOf(device));
        information.setDeviceModel(String.valueOf(device.getDeviceType()));
        information.setRuaSdkVersion(RUA_VERSION);
        information.setManufactureId(device.getIdentifier());
        // Starts as a model check and may be widened below once the reader reports a Bluetooth
        // address.
        information.setCapableOfPairing(device.getDeviceType() == DeviceType.MOBY5500);
        // Contactless EMV is assumed for every model except RP350x and MOBY3000, and contactless
        // magstripe follows the same value.
        information.setEmvContactless(device.getDeviceType() != DeviceType.RP350x && device.getDeviceType() != DeviceType.MOBY3000);
        information.setMagStripeContactless(information.supportsEmvContactless());
        information.setFenterioConfigVersion(CONFIG_VERSION);
        manager.getConfigurationManager().getDeviceCapabilities(new ResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                if (!isSuccess(data)) {
                    connectFailed(data);
                    return;
                }
                information.setSerialNumber(text(data.get(Parameter.InterfaceDeviceSerialNumber)));
                manager.getConfigurationManager().readVersion(new ResponseHandler() {
                    @Override
                    public void onResponse(Map<Parameter, Object> version) {
                        if (!isSuccess(version)) {
                            connectFailed(version);
                            return;
                        }
                        ReaderVersionInfo info = (ReaderVersionInfo) version.get(Parameter.ReaderVersionInfo);
                        if (info != null) {
                            information.setManufactureSerialNumber(info.getProductSerialNumber());
                            information.setOsVersion(info.getControlFileVersion());
                            information.setPaymentAppName(info.getHardwareType());
                            // The first user file version stands for the payment app version; an
                            // empty list gives null.
                            information.setPaymentAppVersion(info.getUserFileVersions().isEmpty() ? null : info.getUserFileVersions().get(0));
                            information.setSecurityModuleVersion(info.getPedVersion());
                            information.setManufactureDate(info.getBootFileVersion());
                            information.setSignatureCaptureSupported(false);
                            // A null or blank address becomes null, so pairing by address is
                            // offered only when the reader sent a non-blank one.
                            String address = info.getBluetoothMacAddress() == null ? "" : info.getBluetoothMacAddress().trim();
                            pairingAddress = address.isEmpty() ? null : address;
                            // The name is stored with the address so pair uses that address only
                            // for this same reader.
                            pairingAddressName = nameOf(device);
                            information.setCapableOfPairing(information.isCapableOfPairing() || pairingAddress != null);
                        }
                        // Published before configureReader because that method reads
                        // deviceInformation to decide whether to load the contactless lists.
                        deviceInformation = information;
                        configureReader(manager, new ResultCallback() {
                            @Override
                            public void done(RuaWrapperError error) {
                                // A configuration failure clears both flags, so
                                // getConnectedDeviceManager refuses the reader, then reports the
                                // error and releases the manager.
                                if (error != null) {
                                    connecting = false;
                                    connected = false;
                                    notifyConnectFailure(error);
                                    manager.release();
                                    return;
                                }
                                // connected stays true, as set by onConnected; only now do the
                                // listeners learn of the connection.
                                connecting = false;
                                notifyConnected(information);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shared failure path of the capability and version replies: the reply's error code picks the
     * reported error and the held manager is released.
     */
    private void connectFailed(Map<Parameter, Object> data) {
        connecting = false;
        connected = false;
        notifyConnectFailure(toWrapperError(data));
        DeviceManager manager = deviceManager;
        if (manager != null) {
            manager.release();
        }
    }

    /**
     * Reports the end of a step chain: null on success, otherwise the error.
     */
    interface ResultCallback {
        void done(RuaWrapperError error);
    }

    /**
     * Loads the project's reader configuration: the data object lists the flows read back, then
     * the applications the reader accepts (contactless too when it reads contactless cards).
     */
    void configureReader(final DeviceManager manager, final ResultCallback callback) {
        // Each supported AID is sent with only its identifier; the other two constructor fields
        // are null.
        final Set<ApplicationIdentifier> aids = new HashSet<ApplicationIdentifier>();
        for (String aid : SUPPORTED_AIDS) {
            aids.add(new ApplicationIdentifier(aid, null, null));
        }
        // Taken from the current device information; with none, only the contact lists are loaded.
        final boolean contactless = deviceInformation != null && deviceInformation.supportsEmvContactless();
        // Steps are only collected here; nothing reaches the reader until runSteps starts them in
        // list order. With contactless support the chain has 8 steps, otherwise 5.
        final List<Step> steps = new ArrayList<Step>();
        // Each call gets a fresh copy, so the shared unmodifiable constant itself is never handed
        // to the API.
        steps.add(handler -> manager.getConfigurationManager().setAmountDOL(new ArrayList<Parameter>(AMOUNT_DOL), handler));
        steps.add(handler -> manager.getConfigurationManager().setOnlineDOL(new ArrayList<Parameter>(ONLINE_DOL), handler));
        steps.add(handler -> manager.getConfigurationManager().setResponseDOL(new ArrayList<Parameter>(RESPONSE_DOL), handler));
        if (contactless) {
            // Contactless uses the same online and response lists as contact.
            steps.add(handler -> manager.getConfigurationManager().setContactlessOnlineDOL(new ArrayList<Parameter>(ONLINE_DOL), handler));
            steps.add(handler -> manager.getConfigurationManager().setContactlessResponseDOL(new ArrayList<Parameter>(RESPONSE_DOL), handler));
        }
        // Clearing first means the reader ends up holding exactly SUPPORTED_AIDS rather than these
        // added to an older list.
        steps.add(handler -> manager.getConfigurationManager().clearAIDSList(handler));
        steps.add(handler -> manager.getConfigurationManager().submitAIDList(aids, handler));
        if (contactless) {
            steps.add(handler -> manager.getConfigurationManager().submitContactlessAIDList(aids, handler));
        }
        runSteps(steps.iterator(), callback);
    }

    /**
     * One reader command that reports through the handler it is given.
     */
    interface Step {
        void run(DeviceResponseHandler handler);
    }

    /**
     * Sends the next step and continues only from its reply, so commands never overlap and one
     * iterator is shared across replies; the first failed reply stops the chain with
     * ConfigurationUpdateFailed, leaving later steps unsent and earlier ones applied.
     */
    private void runSteps(final Iterator<Step> steps, final ResultCallback callback) {
        if (!steps.hasNext()) {
            // An empty or exhausted chain ends with no error.
            callback.done(null);
            return;
        }
        steps.next().run(new ResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                if (!isSuccess(data)) {
                    logger.warn("reader configuration failed: {}", data);
                    callback.done(RuaWrapperError.ConfigurationError.ConfigurationUpdateFailed);
                    return;
                }
                runSteps(steps, callback);
            }
        });
    }

    private void notifyConnected(RuaDeviceInformation information) {
        for (RuaWrapperConnectionListener listener : connectionListeners) {
            listener.onDeviceConnect(information);
        }
    }

    private void notifyConnectFailure(RuaWrapperError error) {
        for (RuaWrapperConnectionListener listener : connectionListeners) {
            listener.onDeviceConnectFailure(error);
        }
    }

    private void notifyDisconnected() {
        // All connection state is cleared even when not connected, but listeners are told only
        // when a connected reader was lost; a failed connect is reported through
        // notifyConnectFailure instead.
        boolean wasConnected = connected;
        connected = false;
        connecting = false;
        deviceManager = null;
        connectedDevice = null;
        if (wasConnected) {
            for (RuaWrapperConnectionListener listener : connectionListeners) {
                listener.onDeviceDisconnect();
            }
        }
    }

    // ---------------------------------------------------------------- update

    /**
     * Whether the reader holds the project's current configuration. There is no firmware to
     * compare with, so that is the configuration version this wrapper last loaded.
     */
    public boolean isUpToDate() throws RuaWrapperException {
        // Called only for its exception: with no connected reader this throws rather than
        // answering false.
        getConnectedDeviceManager();
        RuaDeviceInformation information = deviceInformation;
        // Missing information or a different version gives false.
        return information != null && CONFIG_VERSION.equals(information.getFenterioConfigVersion());
    }

    /**
     * Reloads the project's reader configuration (no firmware file is ever supplied to the
     * wrapper).
     */
    public void doDeviceUpdate() {
        // Captured once, so a listener set later does not receive this update's result.
        final RuaWrapperUpdateListener listener = updateListener;
        final DeviceManager manager;
        try {
            manager = getConnectedDeviceManager();
        } catch (RuaWrapperException e) {
            if (listener != null) {
                listener.onDeviceUpdateFailure(e.getError());
            }
            return;
        }
        if (listener != null) {
            // Reported as a configuration update, matching the fact that only configureReader
            // runs.
            listener.onDeviceUpdateStarting(UpdateType.FENTERIO);
        }
        configureReader(manager, new ResultCallback() {
            @Override
            public void done(RuaWrapperError error) {
                // With no listener the configuration still runs, but nothing is reported and the
                // stored version is not re-stamped.
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onDeviceUpdateFailure(error);
                } else {
                    RuaDeviceInformation information = deviceInformation;
                    if (information != null) {
                        information.setFenterioConfigVersion(CONFIG_VERSION);
                    }
                    listener.onDeviceUpdateSuccess();
                }
            }
        });
    }

    // ---------------------------------------------------------------- card read

    /**
     * Waits for a swiped card; the operation listener gets the card data or the failure.
     */
    public void startCardRead(RuaCardReadRequest request) {
        // Read here only for the early failures; the reply reads the current listener again.
        final RoamRuaWrapperOperationListener listener = operationListener;
        DeviceManager manager;
        try {
            manager = getConnectedDeviceManager();
        } catch (RuaWrapperException e) {
            if (listener != null) {
                listener.onCardReadFailure(e.getError());
            }
            return;
        }
        // Only a swipe is waited for, so a request without magstripe fails at once with
        // NoAvailableModes.
        if (!request.isMagstripeEnabled()) {
            if (listener != null) {
                listener.onCardReadFailure(RuaWrapperError.CardReadError.NoAvailableModes);
            }
            return;
        }
        // Set before the wait starts so a cancel arriving at once is accepted, and a cancel flag
        // left from an earlier read is cleared.
        cardReadInProgress = true;
        cardReadCancelRequested = false;
        manager.getTransactionManager().waitForMagneticCardSwipe(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                // Any reply ends the read, whether it carries data, an error or the result of a
                // cancel.
                cardReadInProgress = false;
                RoamRuaWrapperOperationListener current = operationListener;
                // With no listener at reply time the result is dropped, and a pending cancel flag
                // stays set until the next read clears it.
                if (current == null) {
                    return;
                }
                // A cancel wins over the reply's content, so a swipe that raced the cancel is
                // reported as a completed cancel.
                if (cardReadCancelRequested) {
                    cardReadCancelRequested = false;
                    current.onCancelCardReadCompleted();
                } else if (isSuccess(data)) {
                    // Always a magstripe read without fallback, carrying contactless support from
                    // the connected reader's information.
                    current.onCardReadDataAvailable(new RuaCardReadResponse(
                            toCardData(data, RuaCardReadSource.MAGSTRIPE, false, supportsContactless())));
                } else {
                    current.onCardReadFailure(toWrapperError(data));
                }
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                RoamRuaWrapperOperationListener current = operationListener;
                // Progress messages that map to UNDEFINED are not passed on.
                if (current != null && toStatus(message) != RuaWrapperStatus.UNDEFINED) {
                    current.onStatusUpdate(toStatus(message));
                }
            }
        });
    }

    public void cancelCardRead() {
        RoamRuaWrapperOperationListener listener = operationListener;
        DeviceManager manager = deviceManager;
        // Refused when no swipe wait is running or no reader manager is held.
        if (!cardReadInProgress || manager == null) {
            if (listener != null) {
                listener.onCancelCardReadFailed(RuaWrapperError.GeneralError.GeneralError);
            }
            return;
        }
        // Set before stopping so the reply that follows the stop is taken as this cancel's result.
        cardReadCancelRequested = true;
        manager.getTransactionManager().stopWaitingForMagneticCardSwipe();
    }

    public boolean supportsContactless() {
        RuaDeviceInformation information = deviceInformation;
        return information != null && information.supportsEmvContactless();
    }

    // ---------------------------------------------------------------- EMV keys

    /**
     * Replaces the reader's EMV public keys with the given ones, one at a time.
     */
    public void startEmvCapkUpdate(final RuaEmvCapkUpdateRequest request) {
        final RoamRuaWrapperOperationListener listener = operationListener;
        final DeviceManager manager;
        try {
            manager = getConnectedDeviceManager();
        } catch (RuaWrapperException e) {
            if (listener != null) {
                listener.onEmvCapkUpdateFailure(e.getError());
            }
            return;
        }
        // The chain starts by clearing all keys, so the reader ends with exactly the request's
        // keys or, after a failure, only those sent before it; three keys give four steps, and a
        // failure on the second key leaves just the first loaded.
        final List<Step> steps = new ArrayList<Step>();
        steps.add(handler -> manager.getConfigurationManager().clearPublicKeys(handler));
        for (final RuaCapkData key : request.getKeys()) {
            final PublicKey publicKey = new PublicKey(key.getRid(), key.getCaPublicKeyIndex(), key.getHashId(),
                    key.getDigitalSignatureId(), key.getCaPublicKey(), key.getExponent(), key.getCheckSum());
            steps.add(handler -> manager.getConfigurationManager().submitPublicKey(publicKey, handler));
        }
        runSteps(steps.iterator(), new ResultCallback() {
            @Override
            public void done(RuaWrapperError error) {
                if (error != null) {
                    if (listener != null) {
                        // Any failed step, including the clear, is reported as WriteKeysFileFailed
                        // rather than the step's own error.
                        listener.onEmvCapkUpdateFailure(RuaWrapperError.ConfigurationError.WriteKeysFileFailed);
                    }
                    return;
                }
                RuaPersistentSettingsInterface settings = persistentSettings;
                // The date is saved only after every key loaded, and only when settings and a date
                // exist; the response carries the request's date either way.
                if (settings != null && request.getEmvCapkDate() != null) {
                    settings.saveSetting(SETTING_EMV_KEY_DATE, request.getEmvCapkDate());
                }
                if (listener != null) {
                    listener.onEmvCapkUpdateCompleted(new RuaEmvCapkUpdateResponse(request.getEmvCapkDate()));
                }
            }
        });
    }

    public String getEmvKeyDate() {
        RuaPersistentSettingsInterface settings = persistentSettings;
        // Null when no settings object has been set.
        return settings == null ? null : settings.retrieveSettingForKey(SETTING_EMV_KEY_DATE);
    }

    // ---------------------------------------------------------------- status

    public void refreshStatus() {
        final RoamRuaWrapperOperationListener listener = operationListener;
        DeviceManager manager;
        try {
            manager = getConnectedDeviceManager();
        } catch (RuaWrapperException e) {
            if (listener != null) {
                // Without a connected reader the result is a completed status saying disconnected,
                // not a failure.
                listener.onDeviceStatusCompleted(new RuaDeviceStatusResponse(new RuaDeviceStatusInformation(
                        RuaDeviceStatusInformation.ConnectionStatus.DISCONNECTED, RuaDeviceStatusInformation.BatteryLevel.UNKNOWN,
                        RuaDeviceStatusInformation.ChargingState.UNKNOWN, null)));
            }
            return;
        }
        manager.getConfigurationManager().getBatteryLevelWithChargingStatus(new ResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                // Unlike the card read, this reply uses the listener captured when the request was
                // made.
                if (listener == null) {
                    return;
                }
                if (!isSuccess(data)) {
                    listener.onDeviceStatusFailure(toWrapperError(data));
                    return;
                }
                listener.onDeviceStatusCompleted(new RuaDeviceStatusResponse(toStatusInformation(data)));
            }
        });
    }

    static RuaDeviceStatusInformation toStatusInformation(Map<Parameter, Object> data) {
        // Only a Boolean TRUE counts as charging; a missing value reads as discharging.
        boolean charging = Boolean.TRUE.equals(data.get(Parameter.IsDeviceCharging));
        Object level = data.get(Parameter.BatteryLevel);
        // A negative or non-numeric level becomes null: -1 gives null and 57 gives 57, and
        // batteryLevelOf turns that into the level band.
        Long percent = level instanceof Number && ((Number) level).intValue() >= 0 ? Long.valueOf(((Number) level).longValue()) : null;
        return new RuaDeviceStatusInformation(RuaDeviceStatusInformation.ConnectionStatus.CONNECTED,
                RuaDeviceStatusInformation.batteryLevelOf(percent),
                charging ? RuaDeviceStatusInformation.ChargingState.CHARGING : RuaDeviceStatusInformation.ChargingState.DISCHARGING,
                percent);
    }

    // ---------------------------------------------------------------- pairing

    /**
     * Pairs a reader that shows an LED sequence: the LED pairing listener is shown the sequence
     * and confirms, cancels or asks for a new one.
     */
    public void pair(String name, final RuaDevicePairingListener pairingListener) {
        // Only readers found by a search can be paired; an address that was never found is
        // refused.
        Device found = name == null ? null : foundDevices.get(name);
        if (found == null || context == null) {
            pairingListener.devicePairingFailed(RuaWrapperError.DeviceError.DeviceNotPaired);
            return;
        }
        // A reader that reported its Bluetooth address over its wire is paired at that address by
        // the API's LED-pairing manager.
        String address = name.equals(pairingAddressName) ? pairingAddress : null;
        // With an address the LED-pairing model is used whatever the found reader is; an
        // audio-jack reader that reported an address is activated as a Bluetooth device at that
        // address.
        DeviceType type = address != null ? DeviceType.MOBY5500 : deviceTypeOf(found);
        final DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(type);
        if (manager == null) {
            pairingListener.devicePairingFailed(RuaWrapperError.DeviceError.ModelNotSupported);
            return;
        }
        // Captured once, so the same LED listener follows the whole pairing.
        final RuaDeviceLedPairingListener ledListener = ledPairingListener;
        manager.activateDevice(address != null ? new Device(type, CommunicationType.Bluetooth, found.getName(), address)
                : new Device(type, found.getConnectionType(), found.getName(), found.getIdentifier(), found.getParameters()));
        pairingListener.devicePairingStarted();
        if (ledListener != null) {
            ledListener.devicePairingStarted();
        }
        // A one-element array lets the anonymous callback record the flag that the code after
        // initialize reads.
        final boolean[] unsupported = {false};
        final LedPairingCallback pairing = new LedPairingCallback() {
            @Override
            public void confirmLedSequence(List<LedSequence> ledSequence, final LedPairingConfirmationCallback confirmation) {
                // With no LED listener the sequence cannot be shown, so the pairing is cancelled.
                if (ledListener == null) {
                    confirmation.cancel();
                    return;
                }
                // Each choice of the LED listener is passed straight to the API's confirmation
                // callback.
                ledListener.deviceLedPairingSequence(ledSequence, new RuaLedPairingConfirmation() {
                    @Override
                    public void confirm() {
                        confirmation.confirm();
                    }

                    @Override
                    public void cancel() {
                        confirmation.cancel();
                    }

                    @Override
                    public void restartLedPairingSequence() {
                        confirmation.restart();
                    }
                });
            }

            @Override
            public void success() {
                // Success, fail and canceled release the pairing manager before telling the
                // listeners.
                manager.release();
                pairingListener.devicePairingSucceeded();
                if (ledListener != null) {
                    ledListener.devicePairingSucceeded();
                }
            }

            @Override
            public void fail() {
                manager.release();
                failed(RuaWrapperError.DeviceError.DeviceFailedToPair);
            }

            @Override
            public void canceled() {
                manager.release();
                failed(RuaWrapperError.DeviceError.DeviceNotPaired);
            }

            @Override
            public void notSupported() {
                // Not released here; the check after initialize releases it.
                unsupported[0] = true;
                failed(RuaWrapperError.DeviceError.DevicePairingNotSupported);
            }

            // Both listeners get the same error, the pairing listener first.
            private void failed(RuaWrapperError error) {
                pairingListener.devicePairingFailed(error);
                if (ledListener != null) {
                    ledListener.devicePairingFailed(error);
                }
            }
        };
        // The pairing link is not the reader's connection: only its failure to open concerns the pairing.
        manager.initialize(context, Boolean.TRUE, new DeviceStatusHandler() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onError(String message) {
                // A link error is handled as a failed pairing: the manager is released and
                // DeviceFailedToPair is reported.
                pairing.fail();
            }
        }, pairing);
        // Readers report pairing as unsupported before initialize opens the link, so it is released here.
        if (unsupported[0]) {
            manager.release();
        }
    }

    // ---------------------------------------------------------------- conversions

    public void setSelectedApplicationIdentifier(String aid) {
        selectedApplicationIdentifier = aid;
    }

    public static boolean isSuccess(Map<Parameter, Object> data) {
        // Null data, a missing code or any code other than Success counts as failure.
        return data != null && data.get(Parameter.ResponseCode) == ResponseCode.Success;
    }

    public static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * The wrapper error for a failed reader reply.
     */
    public static RuaWrapperError toWrapperError(Map<Parameter, Object> data) {
        // A missing, null or non-ErrorCode value gives GeneralError.
        Object code = data == null ? null : data.get(Parameter.ErrorCode);
        if (!(code instanceof ErrorCode)) {
            return RuaWrapperError.GeneralError.GeneralError;
        }
        // Codes not named below also give GeneralError.
        switch ((ErrorCode) code) {
            case CardReaderNotConnected:
            case BLUETOOTH_CHANNEL_DISCONNECTED:
            case DEVICE_NOT_DETECTED:
                return RuaWrapperError.CommunicationError.DeviceNotConnected;
            case ReaderNotInitialized:
                return RuaWrapperError.CommunicationError.RuaNotInitialized;
            case ReaderTimeout:
                return RuaWrapperError.CardReadError.Timeout;
            case InvalidCommandResponse:
                return RuaWrapperError.CommunicationError.IoError;
            // A busy reader is reported as AlreadyConnected.
            case CardReaderBusy:
                return RuaWrapperError.CommunicationError.AlreadyConnected;
            case TRACK_READ_ERROR:
                return RuaWrapperError.CardReadError.BadRead;
            case CommandCancelledUponReceiptOfACancelWaitCommand:
                return RuaWrapperError.CardReadError.CancelledOnDevice;
            case CardExpired:
                return RuaWrapperError.TransactionError.CardExpired;
            case CardNotYetValid:
                return RuaWrapperError.TransactionError.CardNotYetValid;
            case RSAKeyNotFound:
                return RuaWrapperError.ConfigurationError.KeysNotProvided;
            case NOT_SUPPORTED_BY_READER:
                return RuaWrapperError.DeviceError.ModelNotSupported;
            default:
                return RuaWrapperError.GeneralError.GeneralError;
        }
    }

    public static RuaWrapperStatus toStatus(ProgressMessage message) {
        // Null and any message not listed give UNDEFINED, which startCardRead does not pass on.
        if (message == null) {
            return RuaWrapperStatus.UNDEFINED;
        }
        switch (message) {
            case WaitingforCardSwipe:
            case WaitSwipeCard:
            case WaitChipCard:
            case WaitTapCard:
            case WaitChipAndSwipe:
            case WaitChipAndTap:
            case WaitSwipeAndTap:
            case WaitChipSwipeAndTap:
            case InsertOrSwipeCard:
            case PleaseInsertCard:
            case PresentCardAgain:
                return RuaWrapperStatus.CARD_ENTRY_PROMPTED;
            case SwipeErrorReswipeMagStripe:
            case WaitSwipeError:
            case WaitTapAgain:
            case ReinsertCard:
            case WaitReinsertChip:
            case WaitReinsertAll:
                return RuaWrapperStatus.BAD_CARD_ENTRY_PROMPTED;
            case WaitFallbackSwipe:
            case WaitFallbackChip:
            case ICCErrorSwipeCard:
                return RuaWrapperStatus.CARD_FALLBACK_PROMPT;
            case SwipeDetected:
                return RuaWrapperStatus.CARD_SWIPED;
            case TapDetected:
                return RuaWrapperStatus.CARD_TAPPED;
            case CardInserted:
                return RuaWrapperStatus.SMARTCARD_INSERTED;
            case ProcessingTransaction:
            case ProcessingDoNotRemoveCard:
                return RuaWrapperStatus.SMARTCARD_PROCESSING;
            case PleaseRemoveCard:
            case CardReadOkRemoveCard:
            case CompleteRemoveCard:
            case WaitCardFullRemoval:
                return RuaWrapperStatus.CARD_REMOVE_PROMPTED;
            case CardRemoved:
                return RuaWrapperStatus.CARD_REMOVED;
            case CardError:
            case ErrorReadingContactlessCard:
                return RuaWrapperStatus.CARD_READ_ERROR;
            case ApplicationSelectionStarted:
                return RuaWrapperStatus.APPLICATION_SELECTION_STARTED;
            case ApplicationSelectionCompleted:
                return RuaWrapperStatus.APPLICATION_SELECTION_COMPLETED;
            case PinEntryInProgress:
            case FirstPinEntryPrompt:
                return RuaWrapperStatus.PIN_ENTRY_STARTED;
            case PinEntrySuccessful:
                return RuaWrapperStatus.PIN_ENTRY_COMPLETED;
            case Authorizing:
                return RuaWrapperStatus.ONLINE_AUTHORISATION;
            case CardHolderPressedCancelKey:
                return RuaWrapperStatus.CARDHOLDER_CANCELLED;
            case UpdatingFirmware:
                return RuaWrapperStatus.UPDATING_FIRMWARE;
            default:
                return RuaWrapperStatus.UNDEFINED;
        }
    }

    /**
     * The card data of a reader reply (magnetic-stripe read or contactless MSD).
     */
    public static RuaCardData toCardData(Map<Parameter, Object> data, RuaCardReadSource source, boolean fallback,
                                  boolean emvContactlessSupported) {
        RuaCardData cardData = new RuaCardData();
        cardData.setCardReadSource(source);
        // The redacted number is preferred; otherwise one is masked from the parts, so first six
        // "123456" and last four "7890" give "123456******7890", a missing first six gives
        // "******7890", and a missing last four leaves it null.
        String pan = text(data.get(Parameter.RedactedCardNumber));
        if (pan == null) {
            String first6 = text(data.get(Parameter.First6PANDigits));
            String last4 = text(data.get(Parameter.Last4PANDigits));
            if (last4 != null) {
                pan = (first6 == null ? "" : first6) + "******" + last4;
            }
        }
        cardData.setPan(pan);
        cardData.setExpirationDate(text(data.get(Parameter.CardExpDate)));
        cardData.setCardholderName(text(data.get(Parameter.CardHolderName)));
        cardData.setServiceCode(text(data.get(Parameter.ServiceCode)));
        cardData.setFormatCode(text(data.get(Parameter.FormatID)));
        cardData.setEncryptionKsn(text(data.get(Parameter.KSN)));
        cardData.setTrack1encrypted(text(data.get(Parameter.Track1Data)));
        cardData.setTrack2encrypted(text(data.get(Parameter.Track2Data)));
        cardData.setTrackAllEncrypted(text(data.get(Parameter.EncryptedTrack)));
        // Only CONTACTLESS reads get the contactless MSD format; every other source gets plain
        // MSD.
        cardData.setTrackDataFormat(source == RuaCardReadSource.CONTACTLESS ? RuaTrackDataFormat.MSD_CONTACTLESS : RuaTrackDataFormat.MSD);
        cardData.setFallback(fallback);
        cardData.setEmvContactlessSupported(emvContactlessSupported);
        return cardData;
    }

    /**
     * A response handler that ignores progress.
     */
    abstract static class ResponseHandler implements DeviceResponseHandler {
        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
        }
    }
}
