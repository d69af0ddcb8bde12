/*
 * Simulated check reader provider whose searches complete asynchronously on the dispatcher. A
 * normal device search reports a single simulated USB check reader, but only when wired
 * connections are requested and USB is enabled. A pairable-device search reports nothing. Both
 * searches always end with a done callback.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class SimulatedCheckReaderProvider implements DeviceProvider<ECLCheckReaderInterface> {
    /**
     * Shared immutable list returned to every caller of getSupportedHostAccountType.
     */
    private static final List<ECLHostAccountType> supportedHostAccountTypes = java.util.Collections.singletonList(ECLHostAccountType.Undefined);
    /**
     * Every search callback is posted through this dispatcher instead of running on the caller's
     * thread.
     */
    private ECLDispatcher _dispatcher;


    public SimulatedCheckReaderProvider(ECLDispatcher dispatcher) {
        _dispatcher = dispatcher;
    }

    @Override
    public void findDevice(DeviceProviderSearchingListener deviceProviderSearchingListener, EnumSet<ECLDeviceConnectionType> enumSet, ECLConnectionCriteria eclConnectionCriteria, boolean forceToDisconnect, int timeoutInSeconds) {
        // Captures the provider explicitly so the callbacks can pass it to the listener.
        final SimulatedCheckReaderProvider provider = this;
        // Posting makes findDevice return before any listener callback fires.
        _dispatcher.postRunnable(() -> {
            // Both conditions must hold: for example, WIRED with only Bluetooth enabled, or USB
            // enabled without WIRED, reports no device.
            if (enumSet.contains(ECLDeviceConnectionType.WIRED) && eclConnectionCriteria.getEnabledConnectionTypes().contains(ECLConnectionType.USB)) {
                deviceProviderSearchingListener.deviceProviderSearchFound(provider, "SimulatedCheckReader", ECLConnectionType.USB, ECLDeviceType.CHECK_READER);
            }
            // Sent whether or not a device was found, so a listener waiting for the end of the
            // search is always released.
            deviceProviderSearchingListener.deviceProviderSearchDone(provider);
        });
    }

    @Override
    public void findPairableDevice(DeviceProviderSearchingListener deviceProviderSearchingListener, int timeoutInSeconds) {
        final SimulatedCheckReaderProvider provider = this;
        // Reports completion with no device found, still asynchronously.
        _dispatcher.postRunnable(() -> {
            deviceProviderSearchingListener.deviceProviderSearchDone(provider);
        });
    }

    @Override
    public void stopFindingDevice() {

    }

    @Override
    public EnumSet<ECLDeviceProviderType> getDeviceProviderTypes() {
        return null;
    }

    @Override
    public ECLCheckReaderInterface getDefaultDevice() {
        return null;
    }

    @Override
    public ECLCheckReaderInterface provide(String s, EnumSet<ECLConnectionType> enumSet) {
        return null;
    }

    @Override
    public List<ECLHostAccountType> getSupportedHostAccountType() {
        return supportedHostAccountTypes;
    }

    @Override
    public void applicationMovingToBackground() {

    }

    @Override
    public void applicationMovingToForeground() {

    }

    @Override
    public List<ECLVersionInfo> getVersionInfos() {
        // Fixed name and version entry, built new on each call.
        return Collections.singletonList(new ECLVersionInfo("Simulated Check Reader", "1.0"));
    }

    @Override
    public void setTerminalConfiguration(ECLTerminalConfiguration eclTerminalConfiguration) {

    }

    @Override
    public void setPersistentSettings(ECLPersistentSettingsInterface eclPersistentSettingsInterface) {

    }

    @Override
    public void setCardReaderDailyRebootNotificationListener(ECLCardReaderDailyRebootNotificationListener eclCardReaderDailyRebootNotificationListener) {

    }
}
