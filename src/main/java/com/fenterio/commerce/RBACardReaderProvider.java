/*
 * Adapts the Ingenico RBA wrapper to the DeviceProvider contract for card readers. findDevice
 * decides on the dispatcher which RBA connection methods fit the caller's device and connection
 * criteria, then hands them to RBAConnections. Results come back through the RbaSearchListener
 * callbacks rbaDeviceFound and rbaDeviceSearchDone, which forward them to the current search
 * listener. Names reported during a search are remembered, so provide builds a CardReader only for
 * a name that was actually found. The search listener and limiter are shared between caller
 * threads and dispatcher callbacks, and are read and cleared under the object's monitor.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.ConnectivitySettings;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperDailyRebootNotificationListener;
import com.fenterio.terminal.ingenico.RbaConnectionMethod;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;

import nornelin.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RBACardReaderProvider implements DeviceProvider<ECLCardReaderInterface>, RBAConnections.RbaSearchListener {

    /**
     * Converge is the only host account type that getSupportedHostAccountType reports, and the
     * singleton list cannot be modified.
     */
    private static final List<ECLHostAccountType> supportedHostAccountTypes = Collections.singletonList(ECLHostAccountType.Converge);
    private static final Logger logger = LoggerFactory.getLogger(RBACardReaderProvider.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Listener of the search in progress. stopFindingDevice and rbaDeviceSearchDone both clear it,
     * so a later callback finds null and reports nothing.
     */
    private DeviceProviderSearchingListener searchListener;
    /**
     * Every name reported through rbaDeviceFound, and provide refuses any name not in this set.
     * Entries are only ever added here, so names from earlier searches stay valid for provide.
     */
    private Set<String> foundDeviceNames = new HashSet<>();
    /**
     * Limiter of the current search, if any. It is released when a search completes and abandoned
     * when a search is stopped, and is set to null in both cases.
     */
    private AsynchronousLimiter limiter;
    private RBAConnections rbaConnections;
    /**
     * Chooses between the Android set and the non-Android set of RBA connection methods in
     * findDevice.
     */
    private boolean isAndroid;
    /**
     * Stays null when the wrapper constructor throws IngenicoRbaInitializationException or
     * UnsatisfiedLinkError.
     */
    private IngenicoRbaWrapper rbaWrapper;
    private ECLDispatcher dispatcher;
    private RBAProxyConnectionListener connectionListener;
    /**
     * Name last passed to provide. findDevice uses it to report an already connected reader
     * without searching again.
     */
    private String foundDeviceName;

    /**
     * Creates the wrapper first and catches both its initialisation exception and
     * UnsatisfiedLinkError, so a failed load only leaves rbaWrapper null. RBAConnections is built
     * even then, because it posts search done at once for a null wrapper. The connection listener
     * is registered only when the wrapper exists.
     */
    RBACardReaderProvider(ECLDispatcher dispatcher,
                          Context context,
                          RBAFactory rbaFactory,
                          boolean isAndroid) {
        this.isAndroid = isAndroid;
        try {
            this.rbaWrapper = new IngenicoRbaWrapper(ECLCommerce.commerceFactories.getConnections(), isAndroid, null, ECLCommerce.commerceFactories.getNetworkManager());
        } catch (IngenicoRbaInitializationException | UnsatisfiedLinkError exception) {
            commerceLogger.info("failed to load RBA", exception);
        }
        this.dispatcher = dispatcher;
        connectionListener = new RBAProxyConnectionListener();
        rbaConnections = new RBAConnections(this, this.rbaWrapper, dispatcher, context, rbaFactory.getCardReaderService(context));

        if (this.rbaWrapper != null) {
            commerceLogger.info("setting RBA Connect Listener to {}", this);
            this.rbaWrapper.setWrapperConnectionListener(connectionListener);
        }
    }

    @Override
    public void setPersistentSettings(ECLPersistentSettingsInterface persitentSettings) {

    }

    /**
     * Wraps the caller's listener so that each wrapper notification is re-posted onto the
     * dispatcher before the caller sees it. A null listener or a missing wrapper leaves the
     * wrapper's listener unchanged.
     */
    @Override
    public void setCardReaderDailyRebootNotificationListener(ECLCardReaderDailyRebootNotificationListener listener) {
        if (rbaWrapper != null && listener != null) {
            rbaWrapper.setDailyRebootNotificationListener(new IngenicoRbaWrapperDailyRebootNotificationListener() {
                @Override
                public void onCardReaderWillPerformDailyReboot(final long millisUntilReboot) {
                    dispatcher.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            listener.cardReaderWillPerformDailyReboot(millisUntilReboot);
                        }
                    });
                }

                @Override
                public void onCardReaderWillReconnect() {
                    dispatcher.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            listener.cardReaderWillReconnect();
                        }
                    });
                }
            });
        }
    }

    /**
     * Converts and applies the configuration inside a runnable posted to the dispatcher. The call
     * is ignored when either the wrapper or the configuration is null.
     */
    @Override
    public void setTerminalConfiguration(final ECLTerminalConfiguration terminalConfiguration) {
        if (rbaWrapper != null && terminalConfiguration != null) {
            dispatcher.postRunnable(() -> {
                commerceLogger.info("RBACardReaderProvider: setTerminalConfiguration");
                rbaWrapper.setTerminalConfiguration(toIngenicoConfiguration(terminalConfiguration));
            });
        }
    }

    /**
     * Announces the enabled connection types to the listener synchronously, then decides on the
     * dispatcher among three cases. A forced disconnect of a connected reader is followed by a new
     * search. A connected reader whose settings still meet the criteria is reported as found and
     * done at once. Otherwise a fresh method list is built. Example: on Android with WIRED and
     * WIRELESS requested and USB and BT enabled, the list is USB, BLUETOOTH_PCL, BLUETOOTH. INET
     * is placed ahead of these when IP is enabled and an address is given.
     */
    @Override
    public void findDevice(final DeviceProviderSearchingListener listener,
                           final EnumSet<ECLDeviceConnectionType> connectionTypes,
                           final ECLConnectionCriteria connectionCriteria,
                           final boolean forceToDisconnect,
                           final int timeoutInSeconds) {
        this.searchListener = listener;
        final EnumSet<ECLConnectionType> enabledConnectionTypes = connectionCriteria.getEnabledConnectionTypes();
        listener.uponSearchingDevices(enabledConnectionTypes);

        dispatcher.postRunnable(() -> {
            if (rbaWrapper == null) {
                commerceLogger.error("RBACardReaderProvider: IngenicoRbaWrapper was null");
                rbaDeviceSearchDone();
            } else {
                // The recursive findDevice call only posts another decision runnable, so the new
                // search is decided on a later dispatcher turn rather than inline.
                if (forceToDisconnect && rbaWrapper.isDeviceConnected()) {
                    rbaWrapper.disconnect();
                    findDevice(listener, connectionTypes, connectionCriteria, true, timeoutInSeconds);

                } else if (rbaWrapper.isDeviceConnected() && foundDeviceName != null) {
                    ConnectivitySettings currentConnectivitySettings = rbaWrapper.getCurrentConnectivitySettings();
                    if (currentConnectivitySettings != null && currentConnectivitySettings.isIncludedInConnectionCriteria(connectionCriteria)) {
                        rbaDeviceFound(foundDeviceName, currentConnectivitySettings.getECLConnectionType());
                        rbaDeviceSearchDone();
                    } else {
                        // A connection that does not meet the criteria is dropped, and the search
                        // then starts over with the same arguments. The boolean passed to
                        // disconnect is false only for settings that are IP based.
                        boolean disconnectFromDevice = currentConnectivitySettings == null || !currentConnectivitySettings.isIPBased();
                        rbaWrapper.disconnect(disconnectFromDevice);
                        findDevice(listener, connectionTypes, connectionCriteria, forceToDisconnect, timeoutInSeconds);
                    }
                } else {
                    // Insertion order is the order RBAConnections tries the methods: INET first
                    // when an address is set, then the USB variants, then the Bluetooth variants.
                    List<RbaConnectionMethod> connectionMethods = new ArrayList<>();

                    if (enabledConnectionTypes.contains(ECLConnectionType.IP) && connectionCriteria.getInetAddress() != null) {
                        connectionMethods.add(RbaConnectionMethod.INET);
                    }

                    // Connection types we actually need to worry about
                    if (isAndroid) {
                        if (connectionTypes.contains(ECLDeviceConnectionType.WIRED) && enabledConnectionTypes.contains(ECLConnectionType.USB)) {
                            connectionMethods.add(RbaConnectionMethod.USB);
                        }

                        if (connectionTypes.contains(ECLDeviceConnectionType.WIRELESS) && enabledConnectionTypes.contains(ECLConnectionType.BT)) {
                            // BLUETOOTH_PCL is added before BLUETOOTH because RBAConnections drops
                            // BLUETOOTH once a reader is found through BLUETOOTH_PCL.
                            connectionMethods.add(RbaConnectionMethod.BLUETOOTH_PCL);
                            connectionMethods.add(RbaConnectionMethod.BLUETOOTH);
                        }
                    } else {
                        if (connectionTypes.contains(ECLDeviceConnectionType.WIRED) && enabledConnectionTypes.contains(ECLConnectionType.USB)) {
                            connectionMethods.add(RbaConnectionMethod.USB_SERIAL);
                            connectionMethods.add(RbaConnectionMethod.USB_HID);
                        }

                        if (connectionTypes.contains(ECLDeviceConnectionType.WIRELESS) && enabledConnectionTypes.contains(ECLConnectionType.BT)) {
                            connectionMethods.add(RbaConnectionMethod.BLUETOOTH_SERIAL);
                        }
                    }

                    // Reached when nothing matched, for example when only IP is enabled but no
                    // address is given. The search then ends without involving RBAConnections.
                    if (connectionMethods.isEmpty()) {
                        commerceLogger.debug("RBACardReaderProvider: no connection methods");
                        rbaDeviceSearchDone();
                    } else {
                        commerceLogger.debug("RBACardReaderProvider: Using {}", connectionMethods);
                        // A copy is passed because RBAConnections removes methods from its list as
                        // it tries them.
                        rbaConnections.tryFindDevices(new ArrayList<>(connectionMethods));
                    }
                }
            }
        });
    }

    /**
     * Reports search done on the dispatcher without looking for any pairable reader.
     */
    @Override
    public void findPairableDevice(final DeviceProviderSearchingListener listener, final int timeoutInSeconds) {
        RBACardReaderProvider nativeProvider = this;
        dispatcher.postRunnable(() -> listener.deviceProviderSearchDone(nativeProvider));
    }

    /**
     * Abandons the limiter and clears the listener under the monitor, so callbacks arriving
     * afterwards report nothing. The wrapper is told to stop connecting from a runnable posted to
     * the dispatcher.
     */
    @Override
    public void stopFindingDevice() {
        synchronized (this) {
            final AsynchronousLimiter originalLimiter = limiter;
            if (originalLimiter != null) {
                limiter = null;
                originalLimiter.abandon();
            }
            searchListener = null;
            if (rbaWrapper != null) {
                dispatcher.postRunnable(() -> rbaWrapper.stopConnecting());
            }
        }
    }

    @Override
    public ECLCardReaderInterface getDefaultDevice() {
        return null;
    }

    /**
     * Builds a reader only when the enabled types overlap the types INGENICO_RBA_UPP supports and
     * the name came from a search; otherwise it returns null. The argument is copied first so that
     * retainAll leaves the caller's set unchanged. The accepted name is kept in foundDeviceName
     * for reuse in findDevice.
     */
    @Override
    public ECLCardReaderInterface provide(String deviceName, EnumSet<ECLConnectionType> enabledConnectionTypes) {
        final EnumSet<ECLConnectionType> foundTypes = EnumSet.copyOf(enabledConnectionTypes);
        foundTypes.retainAll(ECLDeviceProviderType.INGENICO_RBA_UPP.getSupportedConnectionTypes());
        if (!foundTypes.isEmpty() && foundDeviceNames.contains(deviceName)) {
            foundDeviceName = deviceName;
            RBACardReader rbaCardReader = new RBACardReader(dispatcher, rbaWrapper, foundDeviceName, connectionListener);
            return new CardReader(dispatcher, rbaCardReader);
        }
        return null;
    }

    /**
     * The language code is passed twice, filling two separate language arguments of the Ingenico
     * configuration.
     */
    private IngenicoTerminalConfiguration toIngenicoConfiguration(ECLTerminalConfiguration eclTermConfig) {
        return new IngenicoTerminalConfiguration(eclTermConfig.getLanguage().getLanguageCode(),
                eclTermConfig.getLanguage().getLanguageCode(), eclTermConfig.getCountryCode(),
                eclTermConfig.getCurrencyCode(), eclTermConfig.getDebitNetworkPreferences(),
                eclTermConfig.getSurchargePreference(), eclTermConfig.getServiceFeePreference(),
                eclTermConfig.getTerminalCardholderInputMode(), eclTermConfig.getPinlessDebitPreference());

    }

    @Override
    public void applicationMovingToBackground() {

    }

    @Override
    public void applicationMovingToForeground() {

    }

    @Override
    public List<ECLVersionInfo> getVersionInfos() {
        ArrayList<ECLVersionInfo> versionInfo = new ArrayList<>();
        // The first two entries are read statically, without needing the wrapper instance.
        versionInfo.add(new ECLVersionInfo("ingenico-rba", RBAVersionInfo.getIngenicoRbaVersion()));
        versionInfo.add(new ECLVersionInfo("ingenico-rba-wrapper", RBAVersionInfo.getIngenicoRbaWrapperVersion()));
        // The native RBA version can only be read when the wrapper loaded the native library.
        versionInfo.add(new ECLVersionInfo("RBA", rbaWrapper != null ? IngenicoRbaWrapper.getRBAVersion() : "Unknown"));
        return versionInfo;
    }

    @Override
    public EnumSet<ECLDeviceProviderType> getDeviceProviderTypes() {
        return EnumSet.of(ECLDeviceProviderType.INGENICO_RBA_UPP);
    }

    /**
     * The listener is read under the monitor but called outside it. The name is recorded even when
     * no listener is set, so provide can still accept it later.
     */
    @Override
    public void rbaDeviceFound(String name, ECLConnectionType eclConnectionType) {
        DeviceProviderSearchingListener listener;
        synchronized (this) {
            listener = searchListener;
        }
        foundDeviceNames.add(name);
        if (listener != null) {
            listener.deviceProviderSearchFound(this, name, eclConnectionType, ECLDeviceType.CARD_READER);
        }
    }

    /**
     * Takes and clears the listener and releases the limiter in one monitor block, so done is
     * reported once for each listener that findDevice sets, even when callbacks race. The callback
     * itself runs outside the lock.
     */
    @Override
    public void rbaDeviceSearchDone() {
        DeviceProviderSearchingListener listener;
        synchronized (this) {
            listener = searchListener;
            searchListener = null;
            final AsynchronousLimiter limiter1 = limiter;
            if (limiter1 != null) {
                limiter1.release();
                limiter = null;
            }
        }
        if (listener != null) {
            listener.deviceProviderSearchDone(this);
        }
    }

    @Override
    public List<ECLHostAccountType> getSupportedHostAccountType() {
        return supportedHostAccountTypes;
    }

}
