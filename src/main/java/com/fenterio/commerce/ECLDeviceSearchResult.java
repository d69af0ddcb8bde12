package com.fenterio.commerce;

import java.util.EnumSet;

/**
 * A device found by a search, with the kinds of link it was found over.
 */
public class ECLDeviceSearchResult {
    private final String name;
    private final EnumSet<ECLDeviceConnectionType> connectionTypes = EnumSet.noneOf(ECLDeviceConnectionType.class);

    public ECLDeviceSearchResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addConnectionType(ECLDeviceConnectionType connectionType) {
        connectionTypes.add(connectionType);
    }

    public EnumSet<ECLDeviceConnectionType> getConnectionTypes() {
        return EnumSet.copyOf(connectionTypes);
    }
}
