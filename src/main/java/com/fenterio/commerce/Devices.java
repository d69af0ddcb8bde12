/*
 * Keeps the registered device providers, the one selected device and at most one device search at
 * a time. Selection goes through selectDevice, which asks each provider in turn for the named
 * device; setSelectedDevice then releases the old device, moves the status listeners and attaches
 * the new one to a connection callback that can later clear or replace it. Every findDevices
 * overload funnels into the seven-argument version, which picks providers by enabled type, starts
 * each with a filter listener tagged with the current searchId and schedules a timeout. Providers
 * report back through deviceProviderSearchFound and deviceProviderSearchDone; when the last one is
 * done, the merged results go to the search listener. Search state is read and written under the
 * instance lock.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the public device registry and as the listener that every provider's search reports
 * reach, through the filter created in findDevices.
 */
class Devices<DeviceType extends ECLDeviceInterface> implements DeviceProviderSearchingListener<DeviceProvider<DeviceType>>, ECLDevicesInterface<DeviceType> {

    private static final Logger log = LoggerFactory.getLogger(Devices.class);
    protected static final CommerceLogger logger = CommerceLogger.getLogger(log);

    /**
     * The device currently in use; it is null until a provider supplies one or a ready callback
     * arrives.
     */
    private DeviceType selectedDevice;
    /**
     * Built in the constructor; every selection change is passed to it through attachCardReader.
     */
    private CardReaderConnectionListener selectionCallback;
    private boolean production;

    /**
     * Every registered provider. It is a HashSet, so the order in which providers are asked for a
     * device is not fixed.
     */
    private HashSet<DeviceProvider<DeviceType>> providers;
    private ECLConnectionCriteria searchCriteria;
    /**
     * Criteria that were in effect when the current device was chosen; isSameConnectionCriteria
     * compares the configuration against it.
     */
    private ECLConnectionCriteria selectedCriteria;
    private int searchId;
    /**
     * Providers from the current search that have not yet reported done. The search ends when this
     * set becomes empty.
     */
    private HashSet<DeviceProvider<DeviceType>> searchingProviders = new HashSet<>();
    private EnumSet<ECLDeviceConnectionType> searchConnection;
    /**
     * Results merged by device name for the current search; a new list is created for each search.
     */
    private List<ECLFindDevicesSearchResult> searchResults;
    /**
     * Non-null exactly while a search is running; findDevices uses this to refuse a second search.
     */
    private ECLFindDevicesListener findDevicesListener;
    private Runnable timeoutTask;
    /**
     * Handed to the listener adapter created for each search.
     */
    private ECLDispatcher callbackDispatcher;
    /**
     * Runs the delayed timeout task.
     */
    private ECLDispatcher devicesDispatcher;
    private List<ECLDeviceStatusListener> statusListeners;
    private ECLCardReaderSerialNumberListener serialNumberListener;

    public Devices(ECLDispatcher callbackQueue, ECLDispatcher devicesQueue) { 
        searchId = 0;
        callbackDispatcher = callbackQueue;
        devicesDispatcher = devicesQueue;
        providers = new HashSet<>();
        statusListeners = new ArrayList<>();
        // This runs last so that the callback can capture a fully initialised instance.
        initSelectionHandler();
    }
    private void initSelectionHandler() {
        // Raw-typed so the anonymous listener can pass an ECLDeviceInterface to setSelectedDevice
        // without a cast to DeviceType.
        Devices devices = this;
        selectionCallback = new CardReaderConnectionListener() {
            Devices outer = devices;

            @Override
            public void onCardReaderLost() {
                if (outer != null) {
                    outer.setSelectedDevice(null);
                }
            }

            @Override
            public void onCardReaderReady(ECLDeviceInterface cardReaderInfo) {
                if (outer != null) {
                    outer.setSelectedDevice(cardReaderInfo);
                }
            }
        };
        // Inside the constructor this passes the field's current value;
        // setCardReaderSerialNumberListener replaces it later.
        selectionCallback.setSerialNumberListener(serialNumberListener);
    }

    /**
     * Only read when a CardReader becomes selected, so a change does not reach a device that is
     * already selected.
     */
    void setProduction(boolean isProduction) {
        production = isProduction;
    }
    private boolean isProduction() {
        return production;
    }
    public void addProvider(DeviceProvider<DeviceType> provider) {
        providers.add(provider);
    }
    Set<DeviceProvider<DeviceType>> getProviders()
    {
        return providers;
    }
    @Override
    public boolean hasDevice() {
        return selectedDevice != null;
    }
    /**
     * Returns whether the configured criteria still match those recorded when the device was
     * selected.
     */
    public boolean isSameConnectionCriteria() {
        ECLConnectionConfiguration config = ECLConnectionConfiguration.getInstance();
        return config.isSameCriteria(selectedCriteria);
    }
    /**
     * Does nothing if a device is already selected; otherwise the first provider, in set order,
     * that returns a default device wins.
     */
    public void establishDefaultDevice() {
        DeviceType cardReaderInterface = getSelectedDevice();
        if (cardReaderInterface == null)
            for (DeviceProvider<DeviceType> provider : providers) {
                cardReaderInterface = provider.getDefaultDevice();
                if (cardReaderInterface != null) {
                    setSelectedDevice(cardReaderInterface);
                    return;
                }
            }
    }

    @Override
    public DeviceType getSelectedDevice() {
        return selectedDevice;
    }
    /**
     * Reference comparison: passing the already selected instance, or null when nothing is
     * selected, returns at once without side effects.
     */
    protected void setSelectedDevice(DeviceType newDevice) {
        if (newDevice == selectedDevice)
            return;
        if (selectedDevice != null) {
            // Releases the old device and detaches the shared status listeners before the
            // reference is replaced, so it stops reporting to them.
            selectedDevice.deviceWillBeReleased();
            for (ECLDeviceStatusListener statusListener : statusListeners)
                selectedDevice.removeStatusListener(statusListener);
        }
        // The callback is attached before the field changes, and it also receives null when the
        // selection is cleared.
        selectionCallback.attachCardReader(newDevice);
        selectedDevice = newDevice;
        if (newDevice != null && newDevice instanceof CardReader) {
            // The language reset runs on its own thread so that the caller is not blocked, while
            // the production flag is set synchronously.
            new Thread(() -> {
                ((CardReader)newDevice).resetLanguage();
            }).start();
            ((CardReader)selectedDevice).setProduction(isProduction());
        }
        if (newDevice != null) {
            // Status listeners registered earlier through addStatusListener are attached here,
            // when a device becomes selected.
            for (ECLDeviceStatusListener statusListener : statusListeners)
                selectedDevice.addStatusListener(statusListener);
        }
        if (newDevice == null)
            logger.trace("setSelectedDevice to null");
    }

    @Override
    public DeviceType setDeviceToUse(String newDeviceName, EnumSet<ECLDeviceConnectionType> connection) {

        EnumSet<ECLConnectionType> connTypes = EnumSet.noneOf(ECLConnectionType.class);
        if (connection.contains(ECLDeviceConnectionType.WIRELESS)) {
            connTypes.add(ECLConnectionType.BT);
        }
        if (connection.contains(ECLDeviceConnectionType.WIRED)) {
            connTypes.addAll(EnumSet.of(ECLConnectionType.USB, ECLConnectionType.IP, ECLConnectionType.AUDIO));
        }
        return selectDevice(newDeviceName, connTypes);
    }

    @Override
    public DeviceType selectDevice(String newDeviceName, EnumSet<ECLConnectionType> connection) {
        if (newDeviceName == null || newDeviceName.isEmpty()) {
            logger.warn("newDeviceName parameter was empty, setting selected device to null");
            setSelectedDevice(null);
            return null;
        }
        logger.trace("setDeviceToUse: {}", newDeviceName);
        if (selectedDevice != null && selectedDevice.isNameEqual(newDeviceName)) {
            logger.warn("same device found, returning cached instance");
            selectedCriteria = searchCriteria;
            return selectedDevice;
        }
        for (DeviceProvider<DeviceType> provider : providers) {
            DeviceType deviceInterface = provider.provide(newDeviceName, connection);
            if (deviceInterface != null) {
                logger.info("provider found, setting selected device to: {}", newDeviceName);
                setSelectedDevice(deviceInterface);
                selectedCriteria = searchCriteria;
                return deviceInterface;
            }
        }
        logger.warn("no suitable provider found for device, setting selected device to null");
        setSelectedDevice(null);
        return null;
    }

    @Override
    public ECCError findDevices(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, int timeoutInSeconds) {
        return findDevicesWithDisconnectOption(listener, connection, false, timeoutInSeconds);
    }

    @Override
    public ECCError findDevices(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, EnumSet<ECLDeviceProviderType> enabledProviderTypes, int timeoutInSeconds) {
        return findDevicesWithDisconnectOption(listener, connection, enabledProviderTypes, false, timeoutInSeconds);
    }

    @Override
    public ECCError findPairableDevices(ECLDevicesSearchingListener listener, int timeoutInSeconds) {
        // A null connection set and no forced disconnect; the final true routes each provider to
        // findPairableDevice.
        return findDevices(listener, null, false,  timeoutInSeconds, true);
    }

    @Override
    public ECCError findPairableDevices(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceProviderType> enabledProviderTypes, int timeoutInSeconds) {
        return findDevices(listener, null, null, enabledProviderTypes, false,  timeoutInSeconds, true);
    }

    @Override
    public ECCError findDevicesWithDisconnectOption(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, boolean forceToDisconnect, int timeoutInSeconds) {
        return findDevices(listener, connection, forceToDisconnect, timeoutInSeconds, false);
    }

    @Override
    public ECCError findDevicesWithDisconnectOption(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, EnumSet<ECLDeviceProviderType> enabledProviderTypes, boolean forceToDisconnect, int timeoutInSeconds) {
        return findDevices(listener, null, connection, enabledProviderTypes, forceToDisconnect, timeoutInSeconds, false);
    }

    @Override
    public ECCError findDevices(ECLFindDevicesListener listener, boolean forceToDisconnect, int timeoutInSeconds) {
        return findDevices(listener, forceToDisconnect, timeoutInSeconds, false);
    }

    @Override
    public ECCError findPairableDevices(ECLFindDevicesListener listener, int timeoutInSeconds) {
        return findDevices(listener, false, timeoutInSeconds, true);
    }

    /**
     * Searches over every connection type and over the provider types enabled in the current
     * configuration.
     */
    public ECCError findDevices(ECLFindDevicesListener listener, boolean forceToDisconnect, int timeoutInSeconds, boolean onlyPairable) {
        EnumSet<ECLDeviceConnectionType> connectionTypes = ECLDeviceConnectionType.enumSetForAll();
        EnumSet<ECLDeviceProviderType> enabledProviderTypes = ECLConnectionConfiguration.getInstance().getConnectionCriteria().getEnabledDeviceProviderTypes();
        return  findDevices(null, listener, connectionTypes, enabledProviderTypes, forceToDisconnect, timeoutInSeconds, onlyPairable);
    }

    /**
     * Takes the enabled provider types from the current configuration and passes null as the
     * new-style listener.
     */
    public ECCError findDevices(ECLDevicesSearchingListener listener, EnumSet<ECLDeviceConnectionType> connection, boolean forceToDisconnect, int timeoutInSeconds, boolean onlyPairable) {
        EnumSet<ECLDeviceProviderType> enabledProviderTypes = ECLConnectionConfiguration.getInstance().getConnectionCriteria().getEnabledDeviceProviderTypes();
        return  findDevices(listener, null, connection, enabledProviderTypes, forceToDisconnect, timeoutInSeconds, onlyPairable);
    }

    /**
     * Returns null when the search starts or when it ends at once with an empty result, and
     * returns ECLCardReaderSearchInProgress when a search is already running. Results reach the
     * listeners asynchronously through deviceProviderSearchFound and deviceProviderSearchDone.
     */
    public ECCError findDevices(ECLDevicesSearchingListener deprecatedListener,
                                ECLFindDevicesListener listener, EnumSet<ECLDeviceConnectionType> connection,
                                EnumSet<ECLDeviceProviderType> enabledProviderTypes,
                                boolean forceToDisconnect, int timeoutInSeconds, boolean onlyPairable) {
        logger.info("findDevices");
        // Captured for every call, including ones that end early, and later copied into
        // selectedCriteria by selectDevice.
        searchCriteria = ECLConnectionConfiguration.getInstance().getConnectionCriteria();
        DeviceSearchListenerAdapter listenerDispatcher = new DeviceSearchListenerAdapter(deprecatedListener, listener, callbackDispatcher);

        // With no providers or a timeout of zero or less, the listener gets an empty completed
        // search and no search state is set up.
        if (this.providers.size() == 0 || timeoutInSeconds <= 0) {
            listenerDispatcher.devicesSearchDone(new ArrayList<ECLFindDevicesSearchResult>());
            return null;
        }

        synchronized (this) {
            if (findDevicesListener == null) {
                searchingProviders.clear();

                // A provider joins the search if any one of its provider types is enabled.
                // Providers that report no types (the simulated ones) always search. A null
                // enabled set means every provider searches.
                if (enabledProviderTypes != null) {
                    for (DeviceProvider<DeviceType> provider : this.providers) {
                        if (provider.getDeviceProviderTypes() == null) {
                            searchingProviders.add(provider);
                        } else {
                            for (ECLDeviceProviderType providerType : provider.getDeviceProviderTypes()) {
                                if (enabledProviderTypes.contains(providerType)) {
                                    searchingProviders.add(provider);
                                    break;
                                }
                            }
                        }
                    }

                    if (searchingProviders.isEmpty()) {
                        logger.info("findDevices: no supported providers enabled. ending");
                        listenerDispatcher.devicesSearchDone(new ArrayList<ECLFindDevicesSearchResult>());
                        return null;
                    }
                } else {
                    searchingProviders.addAll(this.providers);
                }

                // Each search gets a new id, and this value is given to the filter listener of
                // every provider in the search.
                ++searchId;
                searchResults = new ArrayList<ECLFindDevicesSearchResult>();
                searchConnection = connection;
                findDevicesListener = listenerDispatcher;

                logger.info("findDevices: calling each provider to find device with {} connections, timeout = {} seconds, onlyPairable = {}", connection, timeoutInSeconds, onlyPairable ? "true" : "false");
                // Iterates over a copy because a provider that finishes synchronously re-enters
                // deviceProviderSearchDone on this thread, which holds the lock, and removes
                // itself from searchingProviders.
                HashSet<DeviceProvider<DeviceType>> copyOfProvidersSearching = new HashSet<>(searchingProviders);
                for (DeviceProvider<DeviceType> provider : copyOfProvidersSearching) {
                    logger.info("findDevices: calling findDevice for {}", provider.getClass().getSimpleName());

                    DeviceProviderSearchingListener<DeviceProvider<DeviceType>> deviceProviderSearchingListener = new DeviceProviderSearchingListenerFilter<DeviceType>(searchId, this, this);
                    if (onlyPairable) {
                        provider.findPairableDevice(deviceProviderSearchingListener, timeoutInSeconds);
                    } else {
                        provider.findDevice(deviceProviderSearchingListener, connection, searchCriteria, forceToDisconnect, timeoutInSeconds);
                    }
                }
                // If every provider already reported done during the loop, findDevicesListener has
                // been cleared, the results have been delivered and no timeout is scheduled.
                if (findDevicesListener == listenerDispatcher) {
                    scheduleTimeout(timeoutInSeconds);
                }
                return null;
            }
            logger.info("findDevices: search in progress. ending");
            return new ECLCommerceError(ECLCommerceError.Codes.ECLCardReaderSearchInProgress);
        }
    }

    /**
     * The delay is timeoutInSeconds times 1000 milliseconds; for example, 30 seconds gives 30000.
     */
    private void scheduleTimeout(int timeoutInSeconds) {
        Devices devices = this;
        // Once the timeout elapses, stop every provider that is still searching
        timeoutTask = () -> {
            synchronized (devices) {
                // Marking each remaining provider as done means the last one triggers
                // devicesSearchDone with whatever results were gathered so far. The copy is needed
                // because each call removes a provider from the set.
                if (searchingProviders.size() > 0) {
                    logger.info("Devices: findDevices timeout, canceling search");
                    HashSet<DeviceProvider<DeviceType>> copyOfProvidersSearching = new HashSet<>(searchingProviders);
                    for (DeviceProvider<DeviceType> provider : copyOfProvidersSearching) {
                        provider.stopFindingDevice();
                        deviceProviderSearchDone(provider);
                    }
                }
            }
        };
        devicesDispatcher.postRunnableDelayed(timeoutTask, timeoutInSeconds * 1000);
    }

    @Override
    public void stopFindingDevices() {
        logger.info("stopFindingDevices");
        synchronized (this) {
            ++searchId;
            cancelTimeout();
            for (DeviceProvider<DeviceType> provider : searchingProviders) {
                provider.stopFindingDevice();
            }
            searchingProviders.clear();
            findDevicesListener = null;
        }
    }

    /**
     * True from a successful findDevices start until the last provider is done or the search is
     * stopped.
     */
    boolean isSearching() {
        synchronized (this) {
            return findDevicesListener != null;
        }
    }

    int getSearchId() {
        synchronized (this) {
            return searchId;
        }
    }

    /**
     * Cancels any pending timeout and drops the reference so that it is not cancelled twice.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            devicesDispatcher.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
    }

    @Override
    public Context getApplicationContext() {
        return findDevicesListener.getApplicationContext();
    }

    @Override
    public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
        if (findDevicesListener != null) {
            findDevicesListener.uponSearchingDevices(connectionTypes);
        }
    }

    @Override
    public void deviceProviderSearchFound(DeviceProvider<DeviceType> cardReaderProvider, String name, ECLConnectionType connection, ECLDeviceType deviceType) {
        logger.info("deviceProviderSearchFound: {} found device {} with connection {} and type {}", cardReaderProvider.getClass().getSimpleName(), name, connection, deviceType);
        synchronized (this) {
            // Reports from providers that are not in the current search are ignored, for example
            // after a timeout or a stop.
            if (!searchingProviders.contains(cardReaderProvider)) {
                logger.info("deviceProviderSearchFound: {} was not in list of providers searching", cardReaderProvider.getClass().getSimpleName());
                return;
            }

            ECLFindDevicesSearchResult previousResultWithSameName = null;
            // Names are matched without regard to case. For example, "Reader1" over BT followed by
            // "reader1" over USB gives one result with both connection types and the first
            // spelling.
            for (ECLFindDevicesSearchResult result : searchResults) {
                if (result.getName().equalsIgnoreCase(name)) {
                    previousResultWithSameName = result;
                }
            }

            if (previousResultWithSameName == null) {
                previousResultWithSameName = new ECLFindDevicesSearchResult(name);
                previousResultWithSameName.addConnectionType(connection);
                previousResultWithSameName.addDeviceType(deviceType);
                logger.info("deviceProviderSearchFound: added device {} with connection {} and type {} to list", name, connection, deviceType);
                searchResults.add(previousResultWithSameName);
            } else {
                logger.info("deviceProviderSearchFound: added connection {} and type {} to device {} already in list", connection, deviceType, name);
                previousResultWithSameName.addConnectionType(connection);
                previousResultWithSameName.addDeviceType(deviceType);
            }
            // The listener is told about every report, including repeats of a name that was
            // already merged.
            findDevicesListener.devicesSearchFound(name, connection);
        }
    }

    @Override
    public void deviceProviderSearchDone(DeviceProvider<DeviceType> cardReaderProvider) {
        logger.info("deviceProviderSearchDone: {} is done searching", cardReaderProvider.getClass().getSimpleName());
        synchronized (this) {
            logger.info("deviceProviderSearchDone: {} is done searching for {} connection", cardReaderProvider.getClass().getSimpleName(), searchConnection);
            // Only the first done report from a provider counts, so a late report after a timeout
            // does not end the search twice.
            if (searchingProviders.contains(cardReaderProvider)) {
                searchingProviders.remove(cardReaderProvider);
                if (searchingProviders.size() == 0) {
                    logger.info("deviceProviderSearchDone: all providers done searching for {} connection", searchConnection);
                    cancelTimeout();
                    // The listener field is cleared before devicesSearchDone is called, so the
                    // listener can start a new search from inside that callback without getting
                    // ECLCardReaderSearchInProgress.
                    ECLFindDevicesListener originalSearchingListener = findDevicesListener;
                    findDevicesListener = null;
                    originalSearchingListener.devicesSearchDone(searchResults);
                } else {
                    logger.info("deviceProviderSearchDone: other providers still searching");
                }
            } else {
                logger.info("deviceProviderSearchDone: {} was not in list of providers searching", cardReaderProvider.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void applicationMovingToBackground() {
        for (DeviceProvider<DeviceType> provider : providers) {
            provider.applicationMovingToBackground();
        }
    }

    @Override
    public void applicationMovingToForeground() {
        for (DeviceProvider<DeviceType> provider : providers) {
            provider.applicationMovingToForeground();
        }
    }

    @Override
    public void addStatusListener(ECLDeviceStatusListener listener) {
        if (!statusListeners.contains(listener))
            statusListeners.add(listener);
    }

    @Override
    public void removeStatusListener(ECLDeviceStatusListener listener) {
        statusListeners.remove(listener);
        if (selectedDevice != null)
            selectedDevice.removeStatusListener(listener);
    }

    /**
     * Stores the listener and passes it straight to the selection callback.
     */
    public void setCardReaderSerialNumberListener(ECLCardReaderSerialNumberListener listener) {
        this.serialNumberListener = listener;
        selectionCallback.setSerialNumberListener(listener);
    }
}
