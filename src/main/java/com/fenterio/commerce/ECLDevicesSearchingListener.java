package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionMethod;

import java.util.List;

/**
 * Older form of ECLFindDevicesListener, reporting connection methods and wired/wireless types.
 */
public interface ECLDevicesSearchingListener {
    void uponSearchingDevice(ECLConnectionMethod connectionMethod);

    void devicesSearchFound(String name, ECLDeviceConnectionType connectionType);

    void devicesSearchDone(List<ECLDeviceSearchResult> searchResults);
}
