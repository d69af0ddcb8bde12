package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionType;

import nornelin.content.Context;

import java.util.EnumSet;
import java.util.List;

/**
 * Receives the progress and results of a device search.
 */
public interface ECLFindDevicesListener {
    /**
     * Context the search runs with.
     */
    Context getApplicationContext();

    /**
     * The search has begun for the given connection types.
     */
    void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes);

    /**
     * A device was found over the given connection type.
     */
    void devicesSearchFound(String identifier, ECLConnectionType connectionType);

    /**
     * The search has ended; results is empty when no device was found.
     */
    void devicesSearchDone(List<ECLFindDevicesSearchResult> results);
}
