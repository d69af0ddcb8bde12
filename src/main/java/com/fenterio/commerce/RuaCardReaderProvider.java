package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.roam.ConnectivitySettings;
import com.fenterio.terminal.roam.RoamRuaWrapper;
import com.fenterio.terminal.roam.RuaPersistentSettingsInterface;
import com.fenterio.terminal.roam.connectivity.RuaDeviceFindListener;
import com.fenterio.terminal.roam.connectivity.RuaDeviceLedPairingListener;
import com.fenterio.terminal.roam.connectivity.RuaLedPairingConfirmation;
import com.fenterio.terminal.roam.error.RuaWrapperError;

import nornelin.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device provider for card readers reached through the Roam RUA wrapper.
 * The card readers it provides are RuaCardReaders wrapped in a "regular" CardReader facade,
 * so the RuaCardReader is never exposed directly.
 */
class RuaCardReaderProvider implements DeviceProvider<ECLCardReaderInterface> {
    // This is the list of Host Account Types that this provider supports.
    private static final List<ECLHostAccountType> supportedHostAccountTypes = Collections.singletonList(ECLHostAccountType.Converge);

    // Get the slf4j logger for this class.
    private static final Logger slf4jlogger = LoggerFactory.getLogger(RuaCardReaderProvider.class);

    // Apply an ECL wrapper to that to make this a valid Roam Card Reader Provider class logger.
    private static final CommerceLogger logger = CommerceLogger.getLogger(slf4jlogger);

    // This is set to an asynchronous limiter if it is currently searching for devices else
    // it is null
    private AsynchronousLimiter searchLimiter;

    // This is the list of devices found by the latest search.  This list is used when provide is called
    // to ensure that the passed in device id within the list.
    private Vector<String> devicesFound = new Vector<String>();

    /**
     * The reader returned by the latest successful provide call. The LED pairing callbacks read
     * their pairing listener from it, so pairing events go to whichever reader was provided last.
     */
    private CardReader cardReader;
    /**
     * Ids reported by findPairableDevice. They are cleared at the start of each pairable search,
     * and provide accepts an id from either this list or devicesFound.
     */
    private Vector<String> pairingDevicesFound = new Vector<String>();

    // Flag to indicate if the card reader is for Android
    private boolean isAndroid;

    // Roam RUA Wrapper reference
    private RoamRuaWrapper rua;

    /**
     * Used to post every RUA call, and shared with each RuaCardReader and CardReader built by
     * provide.
     */
    private ECLDispatcher dispatcher;

    /**
     * Constructor
     * @param dispatcher The dispatcher to use for this class
     * @param context The application context
     * @param isAndroid Indicates if the app is android
     */
    RuaCardReaderProvider(ECLDispatcher dispatcher, Context context, boolean isAndroid)
    {
        this.isAndroid = isAndroid;
        // One wrapper per provider. Every reader created by provide shares it.
        this.rua = new RoamRuaWrapper(ECLCommerce.commerceFactories.getConnections(), context, isAndroid);
        this.dispatcher = dispatcher;

        // Registered once for the wrapper, so LED pairing for any reader is routed through this
        // provider.
        setLedPairingListener();
    }

    /**
     * This sets up internal variables for use.  If this is called more than once, the last call
     * always takes effect.
     * The ECL persistent setting is set as the Roam ruaPersistentSettingsInterface so that Roam
     * card reader can save data to it.
     */
    @Override
    public void setPersistentSettings(final ECLPersistentSettingsInterface persistentSettingsInterface) {
        // With no wrapper or a null interface, any settings set by an earlier call stay in effect.
        if(rua != null && persistentSettingsInterface != null){
            // Adapter that forwards each RUA settings call to the ECL interface, with keys and
            // values passed through unchanged.
            rua.setRuaPersistentSettings(new RuaPersistentSettingsInterface() {
                @Override
                public void saveSetting(String setting, String value) {
                    persistentSettingsInterface.saveSetting(setting, value);
                }

                @Override
                public String retrieveSettingForKey(String key) {
                    return persistentSettingsInterface.retrieveSettingForKey(key);
                }

                @Override
                public void clearSettingForKey(String key) {
                    persistentSettingsInterface.clearSettingForKey(key);
                }
            });
        }
    }

    /**
     * Not used by this provider; the listener is ignored.
     * @param cardReaderDailyRebootNotificationListener - Listener for card reader daily reboot notifications
     */
    @Override
    public void setCardReaderDailyRebootNotificationListener(ECLCardReaderDailyRebootNotificationListener cardReaderDailyRebootNotificationListener) {
        // Empty
    }

    /**
     * Not used by this provider; the configuration is ignored.
     *
     * @param terminalConfiguration Configuration settings for displaying the Read Card screen and handling input events
     */
    @Override
    public void setTerminalConfiguration(ECLTerminalConfiguration terminalConfiguration) {
        // Empty
    }

    /**
     * Provides a list of Host Account type's that are supported by this Device Provider
     * @return List of supported Host Account type's
     */
    @Override
    public List<ECLHostAccountType> getSupportedHostAccountType() {
        // An immutable one-element list shared by all callers; adding or removing throws
        // UnsupportedOperationException.
        return supportedHostAccountTypes;
    }

    /**
     * This method is not a blocking method and return immediately, meaning that the device's are not returned with this call.
     * Instead, the DeviceProviderSearchingListener is given NOTIFICATION when each device found.
     * It is up to the implementation of DeviceProviderSearchingListener as to what device is chosen.
     *
     * This makes an asynchronous find request as the RoamRuaWrapper only has an asynchronous one.
     * It uses the asynchronous limiter class to ensure that only one RUA search runs at a time.
     * If a search is already in progress, the new caller is told right away that its search is done.
     *
     * @param deviceProviderSearchingListener - Allows an application to have notifications made when a device is found
     * @param deprecatedConnectionTypes - A list of the connection types that the provider should search for
     * @param connectionCriteria - Contains the parameter data to refine the search
     * @param stopAllPriorSearches - Not used by this provider
     * @param timeoutInSeconds - Sets the length of time, in seconds, that a search will be performed
     *
     */
    @Override
    public synchronized void findDevice(DeviceProviderSearchingListener deviceProviderSearchingListener,
                                        EnumSet<ECLDeviceConnectionType> deprecatedConnectionTypes, ECLConnectionCriteria connectionCriteria,
                                        boolean stopAllPriorSearches, int timeoutInSeconds) {

        // Check to see if we already have an active search in progress.
        // If so, this new call is ignored and reported as done right away so the caller doesn't wait.
        if(searchLimiter != null) {
            // This caller gets no found notifications. The running search keeps its own listener
            // and reports to that one only.
            deviceProviderSearchingListener.deviceProviderSearchDone(this);
        } else {
            // Process the various connection types we might want to care about.
            RuaCardReaderFindListener findListener = new RuaCardReaderFindListener(deviceProviderSearchingListener, deprecatedConnectionTypes, connectionCriteria.getEnabledConnectionTypes(), devicesFound);

            // Use an asynchronous limiter so we search for devices only one at a time.
            searchLimiter = new AsynchronousLimiter(true, true);
            findListener.limiter = searchLimiter;
            // The field is set before acquire so that acquired/notAcquired and ruaDeviceSearchDone
            // can release or clear this limiter.
            searchLimiter.acquire("Roam", findListener, timeoutInSeconds);
        }
    }

    /**
     * Start to find card readers in the pairing state.
     * @param deviceProviderSearchingListener - Allows an application to have notifications made when a device is found
     * @param timeoutInSeconds - Sets the length of time, in seconds, that a search will be performed
     */
    @Override
    public void findPairableDevice(DeviceProviderSearchingListener deviceProviderSearchingListener, int timeoutInSeconds){
        // Cleared first so ids from an earlier pairable search are no longer accepted by provide
        // unless found again.
        pairingDevicesFound.clear();
        // Pairable search bypasses the limiter and is always reported as wired audio. Its acquired
        // is never called. When it finishes, ruaDeviceSearchDone leaves any searchLimiter a
        // findDevice search holds.
        dispatcher.postRunnable(() -> rua.findPairableDevices(new RuaCardReaderFindListener(deviceProviderSearchingListener, EnumSet.of(ECLDeviceConnectionType.WIRED), EnumSet.of(ECLConnectionType.AUDIO), pairingDevicesFound)));
    }

    /**
     * This tells the device provider to stop searching for devices.
     */
    @Override
    public void stopFindingDevice() {
        // The field is cleared under the provider lock so a later findDevice starts a new search
        // instead of being told done. The stop is posted to RUA even when no search was active.
        AsynchronousLimiter originalLimiter;
        synchronized(this) {
            originalLimiter = searchLimiter;
            if (originalLimiter != null) {
                searchLimiter = null;
                originalLimiter.abandon();
            }
        }
        // Call this outside of the synchronized lock.  It doesn't need to be wrapped by it.
        dispatcher.postRunnable(() -> rua.stopFindingDevices());
    }

    /**
     * Unsupported currently and will always return null.
     * @return The default CardReaderInterface for this DeviceProvider.
     */
    @Override
    public ECLCardReaderInterface getDefaultDevice() {
        // No such thing in Roam RUA world
        return null;
    }

    /**
     * Given a deviceId and having found one from this device provider, it returns that device.
     * @param deviceId - The device id of the card reader requested
     * @param deprecatedConnectionTypes - The connection types requested for the card reader
     * @return The associated card reader interface
     */
    @Override
    public ECLCardReaderInterface provide(String deviceId, EnumSet<ECLConnectionType> deprecatedConnectionTypes) {
        // Don't actually do the provide if we aren't provided with a device that is currently known.
        if(devicesFound.contains(deviceId) ||  pairingDevicesFound.contains(deviceId)) {

            // Check to ensure that we really support the type of connection that is caller is asking about.
            if(deprecatedConnectionTypes.contains(ECLConnectionType.AUDIO) || deprecatedConnectionTypes.contains(ECLConnectionType.USB) || deprecatedConnectionTypes.contains(ECLConnectionType.BT)) {
                // A new RuaCardReader and CardReader are built on every successful call, and
                // cardReader is replaced by the newest one.
                RuaCardReader ruaCardReader =
                        new RuaCardReader(dispatcher, rua, deviceId);
                cardReader = new CardReader(dispatcher, ruaCardReader);
                return cardReader;
            } else {
                // Unsupported connection type.
                return null;
            }
        } else {
            // Can't provide devices that haven't been found.
            return null;
        }
    }

    /**
     * This is called when the application is moving into the background.
     */
    @Override
    public void applicationMovingToBackground() {
        // Empty
    }

    /**
     * This is called when the application is moving into the foreground
     */
    @Override
    public void applicationMovingToForeground() {
        // Empty
    }

    /**
     * Get version info from the provider.
     * @return A list of ECLVersionInformation for the provider
     */
    @Override
    public List<ECLVersionInfo> getVersionInfos() {
        // Three entries in fixed order: "roam-rua", "roam-rua-wrapper", then "RUA".
        ArrayList<ECLVersionInfo> versionInfo  = new ArrayList<>();

        versionInfo.add(new ECLVersionInfo("roam-rua", RuaVersionInfo.getRuaVersion()));
        versionInfo.add(new ECLVersionInfo("roam-rua-wrapper", RuaVersionInfo.getRuaWrapperVersion()));
        versionInfo.add(new ECLVersionInfo("RUA",RoamRuaWrapper.getRuaVersion()));

        return versionInfo;
    }

    /**
     * Provides info on the types of devices providers that this provider is; here only Roam RUA.
     * @return EnumSet of the types of devices provided
     */
    @Override
    public EnumSet<ECLDeviceProviderType> getDeviceProviderTypes() {
        // A new set each call, so a caller may modify it without affecting the provider.
        return EnumSet.of(ECLDeviceProviderType.ROAM_RUA);
    }

    /**
     * Internal class that is what is returned to the Asynchronous limiter.  We are notified via these
     * interfaces when the given synchronized action on the lock is done.
     */
    private class RuaCardReaderFindListener implements RuaDeviceFindListener, AsynchronousLimiter.Listener
    {
        // Save a refrence to the parent object in case we need it in an inner class.
        private final RuaCardReaderProvider parentThis = RuaCardReaderProvider.this;

        // Holds the connection types that are valid for this device.
        private EnumSet<ECLDeviceConnectionType> deprecatedConnectionTypes;

        // Keeps track of the listener so we don't lose it accidentally
        private DeviceProviderSearchingListener searchingListener;

        /**
         * Connection types from the caller's criteria. A RUA connectivity type is requested only
         * if it appears here and its WIRED or WIRELESS group is in deprecatedConnectionTypes.
         */
        private EnumSet<ECLConnectionType> connectionTypes;

        /**
         * The provider's own list (devicesFound or pairingDevicesFound). Names are only appended
         * here, so for devicesFound ids from earlier searches stay accepted by provide.
         */
        private Vector<String> foundDevices;

        // The limiter created for this search by findDevice, or null for a pairable search.
        private AsynchronousLimiter limiter;


        /**
         * Constructor that stores the search settings.
         * @param deviceProviderSearchingListener The listener to notify about found devices and search completion
         * @param deprecatedConnectionTypes The list of connection types that we might return via RUA on this search
         * @param connectionTypes The list of connection types that we might return based on the connection types provided to use.
         * @param foundDevices The list that found device names are added to
         */
        public RuaCardReaderFindListener(DeviceProviderSearchingListener deviceProviderSearchingListener,
                                         EnumSet<ECLDeviceConnectionType> deprecatedConnectionTypes,
                                         EnumSet<ECLConnectionType> connectionTypes, Vector<String> foundDevices) {
            this.deprecatedConnectionTypes = deprecatedConnectionTypes;
            this.connectionTypes= connectionTypes;
            searchingListener = deviceProviderSearchingListener;
            this.foundDevices = foundDevices;
        }

        /**
         * OVERRIDE --- com.fenterio.commerce.AsynchronousLimiter.Listener
         * Called once the search lock is held; starts the RUA search.
         */
        @Override
        public void acquired() {
            // Having gotten the lock, now ask the RUA layer to list devices.
            EnumSet<ConnectivitySettings.ConnectivityType> connectivityType = EnumSet.noneOf(ConnectivitySettings.ConnectivityType.class);
            // only apply if Android base
            if (isAndroid && rua != null){
                // Determine which connectivity type to apply to Roam
                if (deprecatedConnectionTypes.contains(ECLDeviceConnectionType.WIRED)) {
                    // Example: WIRED with {AUDIO, BT} requests AUDIO only. BT also needs WIRELESS.
                    if (connectionTypes.contains(ECLConnectionType.AUDIO))
                        connectivityType.add(ConnectivitySettings.ConnectivityType.AUDIO);
                    if (connectionTypes.contains(ECLConnectionType.USB))
                        connectivityType.add(ConnectivitySettings.ConnectivityType.USB);
                }
                if (deprecatedConnectionTypes.contains(ECLDeviceConnectionType.WIRELESS)) {
                    if (connectionTypes.contains(ECLConnectionType.BT))
                        connectivityType.add(ConnectivitySettings.ConnectivityType.BLUETOOTH);
                }
            }

            // With nothing to search (not Android, no wrapper, or no matching types), the search
            // ends at once. The limiter is released and the listener is told done with no devices.
            if (!connectivityType.isEmpty()) {
                dispatcher.postRunnable(() -> rua.findDevices(RuaCardReaderFindListener.this, connectivityType));
            } else
                this.ruaDeviceSearchDone();
        }

        /**
         * OVERRIDE --- com.fenterio.commerce.AsynchronousLimiter.Listener
         * The lock was not obtained; clear the limiter and finish the search.
         */
        @Override
        public void notAcquired() {
            // The field is cleared directly, so ruaDeviceSearchDone finds it null and does not
            // release a limiter that was never acquired.
            synchronized (parentThis) {
                if (searchLimiter == limiter) {
                    searchLimiter = null;
                }
            }
            // Do a false start on this search.
            this.ruaDeviceSearchDone();
        }

        /**
         * OVERRIDE --- com.fenterio.commerce.RuaDeviceFindListener
         * A device was found.  It is always recorded; the searching listener is notified only if
         * the search has not finished yet.
         *
         * @param name the device id for the found device.
         */
        @Override
        public void ruaDeviceFound(String name, ConnectivitySettings.ConnectivityType connectivityType) {
            // Read under this listener's lock. Once ruaDeviceSearchDone has cleared it, late finds
            // are recorded but no longer reported.
            DeviceProviderSearchingListener localizedListener;
            // See if we weren't cancelled during the device finding.
            synchronized (this) {
                localizedListener = searchingListener;
            }
            // Recorded even after the search has ended, so provide still accepts a device found
            // late.
            this.foundDevices.add(name);
            if (localizedListener != null) {
                // Based off of connection type, we need to send appropiate connection type value
                localizedListener.deviceProviderSearchFound(parentThis, name,
                        convertRuaConnectivityType(connectivityType),
                        ECLDeviceType.CARD_READER);
            }
        }

        /**
         * The RUA device search has finished, either because it was stopped, timed out or
         * was not allowed to start.
         *
         * Releases the search limiter if it is still set, and notifies the searching listener once.
         */
        @Override
        public void ruaDeviceSearchDone() {
            DeviceProviderSearchingListener localizedListener;
            // see if we actually had a found device registered for an event.
            synchronized (this) {
                // Empty it as we don't need it past this point.
                localizedListener = searchingListener;
                // Nulling under the lock means deviceProviderSearchDone fires at most once per
                // find listener, even if both notAcquired and RUA report done.
                searchingListener = null;
            }
            synchronized (parentThis) {
                // Release the limiter here so that the next asynchronous call can get to work properly.
                if(searchLimiter != null && searchLimiter == limiter) {
                        // Released before the listener is notified, so a findDevice issued from
                        // deviceProviderSearchDone starts a new search rather than being turned
                        // away.
                        searchLimiter.release();
                        searchLimiter = null;
                    }
                }
            // Notify only if the listener hadn't been notified already.
            if(localizedListener != null) {
                // Notify our parent that we are done here.
                localizedListener.deviceProviderSearchDone(parentThis);
            }
        }
    }

    /**
     * Helper function to RUA return types to ECL return types.
     *
     * @param types RUA Connectivity type
     * @return Mapped ECL Connectivity type
     */
    private ECLConnectionType convertRuaConnectivityType (ConnectivitySettings.ConnectivityType types){
        // Any RUA type not listed here is reported as BT.
        switch(types){
            case AUDIO:
                return ECLConnectionType.AUDIO;
            case USB:
                return ECLConnectionType.USB;
            case BLUETOOTH:
                return ECLConnectionType.BT;
            default:
                return ECLConnectionType.BT;
        }
    }

    /**
     * Method responsible for handling LED pairing
     */

    private void setLedPairingListener(){
        // These callbacks use the cardReader field, so they follow whichever reader provide
        // returned most recently.
        rua.setLedPairingListener(new RuaDeviceLedPairingListener() {
            @Override
            public void deviceLedPairingSequence(final List ledSequence, final RuaLedPairingConfirmation ruaLedPairingConfirmation) {
                ECLDevicePairingListener pairingListener = cardReader.getPairingListener();
                // Only an LED pairing listener can show and confirm the sequence. Any other
                // listener, including null (instanceof is false for null), makes RUA cancel the
                // pairing.
                if (pairingListener instanceof ECLDeviceLedPairingListener){
                    ECLDeviceLedPairingListener ledPairingListener = (ECLDeviceLedPairingListener) pairingListener;
                    // Each confirmation call is forwarded one-to-one to the RUA confirmation
                    // object.
                    ledPairingListener.deviceLedPairingSequence(cardReader, ledSequence, new ECLLedDevicePairingConfirmationInterface(){
                        @Override
                        public void restartLedPairingSequence() {
                            ruaLedPairingConfirmation.restartLedPairingSequence();
                        }

                        @Override
                        public void confirm(){
                            ruaLedPairingConfirmation.confirm();
                        }

                        @Override
                        public void cancel(){
                            ruaLedPairingConfirmation.cancel();
                        }
                    });
                }else {
                    logger.error("LED pairing needed but unable");
                    ruaLedPairingConfirmation.cancel();
                }
            }

            @Override
            public void devicePairingStarted() {
                // Call the pairing listener if we have one.
                if(cardReader.getPairingListener() != null) {
                    cardReader.getPairingListener().devicePairingProgress(cardReader, ECLTransactionProgress.DEVICE_PAIRING_STARTED);
                }
            }

            @Override
            public void devicePairingSucceeded() {
                // Call the pairing listener if we have one.
                if(cardReader.getPairingListener() != null) {
                    cardReader.getPairingListener().devicePairingSucceeded(cardReader);
                }
            }

            @Override
            public void devicePairingFailed(RuaWrapperError ruaWrapperError) {
                // Call the pairing listener if we have one.
                if(cardReader.getPairingListener() != null) {
                    cardReader.getPairingListener().devicePairingFailed(cardReader, RuaWrapperErrorToCommerceError.convert(ruaWrapperError));
                }
            }
        });
    }
}
