package com.fenterio.terminal.ingenico;

import java.util.EnumSet;

/**
 * Ways a card can be presented to the reader.
 */
public enum IngenicoCardReaderMode {
    SWIPE,
    CHIP_CONTACT,
    CHIP_PROXIMITY,
    MSD_PROXIMITY,
    MOBILE,
    MANUAL_ENTRY;

    /**
     * The four standard read interfaces (as CardReaderModes.restoreAllCardReadInterfaces); mobile
     * and manual entry are not on by default.
     */
    public static EnumSet<IngenicoCardReaderMode> enumSetForDefaultCardReaderModes() {
        return EnumSet.of(SWIPE, CHIP_CONTACT, CHIP_PROXIMITY, MSD_PROXIMITY);
    }
}
