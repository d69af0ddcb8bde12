/*
 * Holds a mutable set of allowed card read modes plus a fallback flag. Callers narrow it for
 * fallback, refund fallback, EMV or non-EMV reads, and widen it again with
 * restoreAllCardReadInterfaces. Each instance owns its own set, so changes never reach the set or
 * instance it was built from.
 */
package com.fenterio.terminal.ingenico;

import java.util.HashSet;
import java.util.Set;

public class CardReaderModes {

    private final Set<IngenicoCardReaderMode> modes;
    private boolean fallback;

    /**
     * Copy constructor that copies both the mode set and the fallback flag. The new instance can
     * be narrowed without touching the original.
     */
    public CardReaderModes(CardReaderModes cardReaderModes) {
        this(cardReaderModes.modes);
        this.fallback = cardReaderModes.fallback;
    }

    /**
     * Copies the given set into a new HashSet, so later removals here leave the caller's set
     * unchanged. The fallback flag starts false.
     */
    public CardReaderModes(Set<IngenicoCardReaderMode> includedModesClone) {
        this.modes = new HashSet<IngenicoCardReaderMode>(includedModesClone);
    }

    public boolean isIncluded(IngenicoCardReaderMode mode) {
        return modes.contains(mode);
    }

    public boolean isFallback() {
        return fallback;
    }

    /**
     * Clears fallback and adds back SWIPE, CHIP_CONTACT, CHIP_PROXIMITY and MSD_PROXIMITY. MOBILE
     * and MANUAL_ENTRY are not restored if they were removed earlier.
     */
    public void restoreAllCardReadInterfaces() {
        fallback = false;
        addMode(IngenicoCardReaderMode.SWIPE);
        addMode(IngenicoCardReaderMode.CHIP_CONTACT);
        addMode(IngenicoCardReaderMode.CHIP_PROXIMITY);
        addMode(IngenicoCardReaderMode.MSD_PROXIMITY);
    }

    /**
     * Sets fallback and removes both chip modes. If usePoorMansFallback is true, SWIPE is added as
     * well. For example, {CHIP_CONTACT, CHIP_PROXIMITY} with true becomes {SWIPE}.
     */
    public void inFallback(boolean usePoorMansFallback) {
        enableFallback(usePoorMansFallback);
        removeMode(IngenicoCardReaderMode.CHIP_CONTACT);
        removeMode(IngenicoCardReaderMode.CHIP_PROXIMITY);
    }

    /**
     * Works like inFallback, but also removes MSD_PROXIMITY.
     */
    public void inRefundFallback(boolean usePoorMansFallback) {
        enableFallback(usePoorMansFallback);
        removeMode(IngenicoCardReaderMode.CHIP_CONTACT);
        removeMode(IngenicoCardReaderMode.CHIP_PROXIMITY);
        removeMode(IngenicoCardReaderMode.MSD_PROXIMITY);
    }

    /**
     * Unlike inFallback, this leaves the fallback flag unchanged.
     */
    public void inNonEMVMode() {
        removeMode(IngenicoCardReaderMode.CHIP_CONTACT);
        removeMode(IngenicoCardReaderMode.CHIP_PROXIMITY);
    }

    /**
     * Keeps only chip-based and non-listed modes. Calling this after inNonEMVMode empties the set.
     */
    public void inEMVMode() {
        removeMode(IngenicoCardReaderMode.SWIPE);
        removeMode(IngenicoCardReaderMode.MSD_PROXIMITY);
        removeMode(IngenicoCardReaderMode.MOBILE);
        removeMode(IngenicoCardReaderMode.MANUAL_ENTRY);
    }

    public void removeMode(IngenicoCardReaderMode mode) {
        this.modes.remove(mode);
    }

    private void enableFallback(boolean usePoorMansFallback) {
        fallback = true;
        if (usePoorMansFallback)
            this.modes.add(IngenicoCardReaderMode.SWIPE);
    }

    private void addMode(IngenicoCardReaderMode modeToAdd) {
        if (!modes.contains(modeToAdd))
            modes.add(modeToAdd);
    }

    /**
     * Returns true once every mode has been removed. For example, {SWIPE, CHIP_CONTACT} becomes
     * empty after inNonEMVMode followed by inEMVMode.
     */
    public boolean isEmpty() {
        return modes.isEmpty();
    }
}
