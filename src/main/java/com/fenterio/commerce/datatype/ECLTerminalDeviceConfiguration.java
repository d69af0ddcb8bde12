/*
 * Serializable pairing of a terminal device type and a CAT level indicator, both fixed at
 * construction.
 */
package com.fenterio.commerce.datatype;

import java.io.Serializable;

public class ECLTerminalDeviceConfiguration implements Serializable {

    private ECLTerminalDeviceType deviceType = ECLTerminalDeviceType.UNSET;

    private ECLCatLevelIndicator catLevelIndicator = ECLCatLevelIndicator.UNSET;

    /**
     * A null argument keeps the UNSET default for that field, so neither getter returns null.
     */
    public ECLTerminalDeviceConfiguration(ECLTerminalDeviceType deviceType, ECLCatLevelIndicator catLevelIndicator) {
        if (deviceType != null) {
            this.deviceType = deviceType;
        }
        if (catLevelIndicator != null) {
            this.catLevelIndicator = catLevelIndicator;
        }
    }

    public ECLTerminalDeviceType getDeviceType() {
        return deviceType;
    }

    public ECLCatLevelIndicator getCatLevelIndicator() {
        return catLevelIndicator;
    }
}
