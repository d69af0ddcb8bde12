package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;

import java.util.EnumSet;
import java.util.List;

/**
 * A source of devices of one kind (card readers, printers or check readers): it searches for
 * devices, reporting each through a DeviceProviderSearchingListener, and builds the device for a
 * found name.
 */
public interface DeviceProvider<T> {

    void setPersistentSettings(ECLPersistentSettingsInterface persistentSettings);

    void setCardReaderDailyRebootNotificationListener(ECLCardReaderDailyRebootNotificationListener listener);

    void setTerminalConfiguration(ECLTerminalConfiguration terminalConfiguration);

    void findDevice(DeviceProviderSearchingListener listener,
                    EnumSet<ECLDeviceConnectionType> connectionTypes,
                    ECLConnectionCriteria connectionCriteria,
                    boolean forceToDisconnect,
                    int timeoutInSeconds);

    void findPairableDevice(DeviceProviderSearchingListener listener, int timeoutInSeconds);

    void stopFindingDevice();

    T getDefaultDevice();

    T provide(String name, EnumSet<ECLConnectionType> connectionTypes);

    void applicationMovingToBackground();

    void applicationMovingToForeground();

    List<ECLVersionInfo> getVersionInfos();

    EnumSet<ECLDeviceProviderType> getDeviceProviderTypes();

    List<ECLHostAccountType> getSupportedHostAccountType();
}
