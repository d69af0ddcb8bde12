package com.fenterio.commerce;

import java.util.EnumSet;

/**
 * Coarse kind of link to a device: by cable or over the air.
 */
public enum ECLDeviceConnectionType {
    WIRED,
    WIRELESS;

    /**
     * @return a new, modifiable set holding every connection type
     */
    public static EnumSet<ECLDeviceConnectionType> enumSetForAll() {
        return EnumSet.allOf(ECLDeviceConnectionType.class);
    }
}
