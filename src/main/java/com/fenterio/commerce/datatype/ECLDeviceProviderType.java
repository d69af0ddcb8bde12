package com.fenterio.commerce.datatype;

import java.util.EnumSet;

/**
 * The makers of devices the SDK can drive, each with the kinds of device it provides and the
 * links it reaches them over. ECLConnectionCriteria.validate() checks criteria against these.
 */
public enum ECLDeviceProviderType {
    INGENICO_RBA_UPP(EnumSet.of(ECLDeviceType.CARD_READER),
            EnumSet.of(ECLConnectionType.USB, ECLConnectionType.BT, ECLConnectionType.IP)),
    ROAM_RUA(EnumSet.of(ECLDeviceType.CARD_READER),
            EnumSet.of(ECLConnectionType.AUDIO, ECLConnectionType.USB, ECLConnectionType.BT)),
    MAGTEK(EnumSet.of(ECLDeviceType.CARD_READER),
            EnumSet.of(ECLConnectionType.AUDIO, ECLConnectionType.BT)),
    STAR(EnumSet.of(ECLDeviceType.PRINTER),
            EnumSet.of(ECLConnectionType.BT)),
    EPSON(EnumSet.of(ECLDeviceType.PRINTER),
            EnumSet.of(ECLConnectionType.USB, ECLConnectionType.BT, ECLConnectionType.IP)),
    RDM(EnumSet.of(ECLDeviceType.CHECK_READER),
            EnumSet.of(ECLConnectionType.USB));

    private final EnumSet<ECLDeviceType> supportedDeviceTypes;
    private final EnumSet<ECLConnectionType> supportedConnectionTypes;

    ECLDeviceProviderType(EnumSet<ECLDeviceType> supportedDeviceTypes, EnumSet<ECLConnectionType> supportedConnectionTypes) {
        this.supportedDeviceTypes = supportedDeviceTypes;
        this.supportedConnectionTypes = supportedConnectionTypes;
    }

    /**
     * @return a copy of the kinds of device this provider offers
     */
    public EnumSet<ECLDeviceType> getSupportedDeviceTypes() {
        return EnumSet.copyOf(supportedDeviceTypes);
    }

    /**
     * @return a copy of the connection types this provider can use
     */
    public EnumSet<ECLConnectionType> getSupportedConnectionTypes() {
        return EnumSet.copyOf(supportedConnectionTypes);
    }
}
