/*
 * Checks how magnetic track 1, track 2 and track 2 equivalent data are parsed into card fields,
 * and how LED pairing bytes are decoded. Track 1 and track 2 are parsed from the hex of their
 * ASCII text, and track 2 equivalent data directly from its hex digits.
 */
package com.valnetia.roamreaderunifiedapi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Card fields read from the tracks, and the LED steps of reader pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTrackDataTest {

    @Test
    public void tracksGiveNumberExpiryServiceCodeAndName() {
        // Track 1 fields sit between '^' separators after the format letter; the expiry is the
        // four digits after the name, and the service code is the three digits after that.
        Track1Data track1 = Track1Data.parse(HexUtils.convertASCII2HexaDecimal("%B4111111111111111^DOE/JOHN^2512101000?"));
        Track2Data track2 = Track2Data.parse(HexUtils.convertASCII2HexaDecimal(";4111111111111111=25121010000000?"));
        // In track 2 equivalent data 'D' separates the PAN from the expiry, so the service code is
        // the three digits after the expiry, here 201; the trailing F is padding.
        Track2EquivalentData track57 = Track2EquivalentData.parse("4111111111111111D25122010000F");

        assertEquals("B", track1.getFormatCode());
        assertEquals("DOE/JOHN", track1.getCardHolderName());
        assertEquals("2512", track1.getExpirationDate());
        assertEquals("101", track1.getServiceCode());
        assertEquals("4111111111111111", track2.getCardNumber());
        assertEquals("101", track2.getServiceCode());
        assertEquals("201", track57.getServiceCode());
        // Text without track sentinels gives null, and so does null input.
        assertNull(Track2Data.parse(HexUtils.convertASCII2HexaDecimal("not a track")));
        assertNull(Track1Data.parse(null));
    }

    @Test
    public void ledPairingStepsAreOneByteEachWithALedPerBit() {
        // One step per byte: 0x05 sets bits 0 and 2, turning on red and yellow, and 0x0A sets bits
        // 1 and 3, turning on orange and blue.
        List<LedSequence> steps = LedSequence.getLedSequences(new byte[]{0x05, 0x0A});

        assertTrue(steps.get(0).isRedOn() && steps.get(0).isYellowOn());
        assertFalse(steps.get(0).isOrangeOn() || steps.get(0).isBlueOn());
        assertTrue(steps.get(1).isOrangeOn() && steps.get(1).isBlueOn());
        assertTrue(LedSequence.ALL_ON.isBlueOn() && !LedSequence.ALL_OFF.isRedOn());
    }
}
