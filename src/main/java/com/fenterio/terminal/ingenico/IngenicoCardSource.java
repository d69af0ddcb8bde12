/*
 * Maps the one-character code that tells how card data was obtained to an enum constant, and
 * groups the constants into chip contact, chip proximity and quick-chip families; the EMV test is
 * the union of the two chip tests.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Method by which the payment information has been obtained.
 */
public enum IngenicoCardSource {
    UNSET ("0"),
    UNKNOWN ("-1"),
    MSD_PROXIMITY ("C"),
    MANUAL_ENTRY ("H"),
    SWIPE ("M"),
    SWIPE2 ("?"),
    CHIP_CONTACT ("S"),
    CHIP_PROXIMITY ("E"),
    QUICK_CHIP_CONTACT ("Q"),
    MOBILE ("m")
    ;

    private String cardSourceId;
    /**
     * Keyed by id in declaration order; the ids are distinct, so every constant can be found,
     * while a repeated id would leave only the later constant in the map.
     */
    private final static Map<String, IngenicoCardSource> cardSourceById = new HashMap<>();

    static {
        for(IngenicoCardSource source : EnumSet.allOf(IngenicoCardSource.class))
            cardSourceById.put(source.getId(), source);
    }

    IngenicoCardSource(String id) {
        this.cardSourceId = id;
    }

    public String getId() {
        return cardSourceId;
    }

    /**
     * An unmatched or null id falls back to UNKNOWN, never to UNSET.
     */
    public static IngenicoCardSource getCardSourceById(String id) {
        if (cardSourceById.containsKey(id))
            return cardSourceById.get(id);
        else
            return UNKNOWN;
    }

    /**
     * True for CHIP_CONTACT, QUICK_CHIP_CONTACT and CHIP_PROXIMITY; swipe, manual entry, MSD
     * proximity and mobile sources give false.
     */
    public static boolean indicatesEmv(IngenicoCardSource cardSource) {
        return isChipContact(cardSource) || isChipProximity(cardSource);
    }

    public static boolean isChipContact(IngenicoCardSource cardSource) {
        // QUICK_CHIP_CONTACT counts as contact here, so it also satisfies indicatesEmv.
        return cardSource == CHIP_CONTACT || cardSource == QUICK_CHIP_CONTACT;
    }

    public static boolean isChipProximity(IngenicoCardSource cardSource) {
        return cardSource == CHIP_PROXIMITY;
    }

    public static boolean isQuickChip(IngenicoCardSource cardSource) {
        return cardSource == QUICK_CHIP_CONTACT;
    }


}
