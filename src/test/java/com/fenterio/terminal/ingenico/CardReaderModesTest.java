/*
 * Checks how CardReaderModes changes its set of included modes through fallback, EMV mode and
 * restore. Each case builds a fresh instance from a known set of modes and asserts single modes
 * afterwards.
 */
package com.fenterio.terminal.ingenico;

import org.junit.Test;

import java.util.EnumSet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CardReaderModesTest {

    @Test
    public void fallbackDropsChipModesAndPoorMansFallbackBringsSwipeBack() {
        CardReaderModes modes = new CardReaderModes(IngenicoCardReaderMode.enumSetForDefaultCardReaderModes());
        modes.removeMode(IngenicoCardReaderMode.SWIPE);

        // SWIPE was removed above; fallback with true brings it back and drops both chip modes,
        // while MSD_PROXIMITY stays.
        modes.inFallback(true);

        assertTrue(modes.isFallback());
        assertTrue(modes.isIncluded(IngenicoCardReaderMode.SWIPE));
        assertTrue(modes.isIncluded(IngenicoCardReaderMode.MSD_PROXIMITY));
        assertFalse(modes.isIncluded(IngenicoCardReaderMode.CHIP_CONTACT));
        assertFalse(modes.isIncluded(IngenicoCardReaderMode.CHIP_PROXIMITY));

        CardReaderModes refund = new CardReaderModes(IngenicoCardReaderMode.enumSetForDefaultCardReaderModes());
        refund.removeMode(IngenicoCardReaderMode.SWIPE);
        // The same starting set under inRefundFallback(false) ends with no mode at all.
        refund.inRefundFallback(false);
        assertTrue(refund.isEmpty());
    }

    @Test
    public void restoreClearsFallbackButKeepsRemovedManualEntryOut() {
        CardReaderModes modes = new CardReaderModes(EnumSet.allOf(IngenicoCardReaderMode.class));
        modes.inFallback(false);
        modes.inEMVMode();

        // Restoring after fallback and EMV mode clears the fallback flag and brings SWIPE and
        // CHIP_CONTACT back, but MANUAL_ENTRY and MOBILE stay out, even though the set began with
        // every mode.
        modes.restoreAllCardReadInterfaces();

        assertFalse(modes.isFallback());
        assertTrue(modes.isIncluded(IngenicoCardReaderMode.SWIPE));
        assertTrue(modes.isIncluded(IngenicoCardReaderMode.CHIP_CONTACT));
        assertFalse(modes.isIncluded(IngenicoCardReaderMode.MANUAL_ENTRY));
        assertFalse(modes.isIncluded(IngenicoCardReaderMode.MOBILE));
    }
}
