package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fenterio.commerce.datatype.ECLCardEncryptionFormat;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.commerce.datatype.ECLTriState;

import org.junit.Test;

public class ECLMagStripeCardDataTest {

    private static ECLMagStripeCardData swipe() {
        return new ECLMagStripeCardData(ECLCardEntryType.SWIPE, ECLPosEntryCapability.EMV_CHIP_DUAL_INTERFACE,
                ECLPosEntryMode.SWIPED, ECLTriState.YES);
    }

    @Test
    public void fetchMagStripeOnlyCopiesTheStripeButNotThePin() {
        ECLMagStripeCardData data = swipe();
        data.setCardType(ECLCardType.DEBIT);
        data.setFirstName("TESTCARD");
        data.setLastName("EXAMPLE");
        data.setExpirationDate("2912");
        data.setEncryptedTrack1Data("T1");
        data.setEncryptedTrack2Data("T2");
        data.setEncryptedCombineTrack1Data("CT");
        data.setKsn("FFFF01");
        data.setMaskedPan("4159********2221");
        data.setServiceCode("201");
        data.setTrackDataFormat(ECLTrackDataFormat.ROAM_MSD);
        data.setCardEncryptionFormat(ECLCardEncryptionFormat.INGENICO_GENERIC_TDES);
        data.setCardReaderPin(new ECLCardReaderPin(ECLEncryptionMethod.DUKPT, "FFFF01", "PINBLOCK"));

        ECLMagStripeOnlyData copy = data.fetchMagStripeOnly();

        assertFalse(copy instanceof ECLMagStripeCardData); // the PIN stays behind
        assertEquals(ECLCardEntryType.SWIPE, copy.getSource());
        assertEquals(ECLPosEntryMode.SWIPED, copy.getPosEntryMode());
        assertEquals(ECLTriState.YES, copy.isCardPresent());
        assertEquals(ECLCardType.DEBIT, copy.getCardType());
        assertEquals("TESTCARD EXAMPLE 2912", copy.getFirstName() + " " + copy.getLastName() + " " + copy.getExpirationDate());
        assertEquals("T1 T2 CT FFFF01", copy.getEncryptedTrack1Data() + " " + copy.getEncryptedTrack2Data() + " "
                + copy.getEncryptedCombineTrack1Data() + " " + copy.getKsn());
        assertEquals("4159********2221", copy.getMaskedPan());
        assertEquals("201", copy.getServiceCode());
        assertEquals(ECLTrackDataFormat.ROAM_MSD, copy.getTrackDataFormat());
        assertEquals(ECLCardEncryptionFormat.INGENICO_GENERIC_TDES, copy.getCardEncryptionFormat());
    }

    @Test
    public void unsetFormatsAreNeverNull() {
        // The sample app prints both formats of every swipe with toString().
        ECLMagStripeOnlyData copy = swipe().fetchMagStripeOnly();
        assertEquals(ECLCardEncryptionFormat.NONE, copy.getCardEncryptionFormat());
        assertEquals(ECLTrackDataFormat.UNSPECIFIED, copy.getTrackDataFormat());
        assertNull(copy.getMaskedPan());
    }
}
