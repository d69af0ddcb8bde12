/*
 * Table checks for four static converters: RBA and RUA wrapper statuses to ECLTransactionProgress,
 * and ECLCardType to each wrapper's payment type. Several statuses can map to one progress value.
 * A null input, or a value with no counterpart, yields null, which callers must handle.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.roam.RuaPaymentType;
import com.fenterio.terminal.roam.RuaWrapperStatus;

import org.junit.Test;

/**
 * Rules of the RBA and RUA converters: wrapper statuses become the progress of the same meaning,
 * allowed card types become wrapper payment types, and what has no counterpart becomes null.
 */
public class ReaderConvertersTest {

    @Test
    public void rbaStatusesBecomeProgressOfTheSameMeaning() {
        assertEquals(ECLTransactionProgress.CARD_REMOVE_PROMPTED, RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.CARD_REMOVE_PROMPTED));
        // Insert and swipe errors both become CARD_READ_ERROR, so the progress value no longer
        // says which kind of entry failed.
        assertEquals(ECLTransactionProgress.CARD_READ_ERROR, RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.CARD_INSERT_ERROR));
        assertEquals(ECLTransactionProgress.CARD_READ_ERROR, RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.CARD_SWIPE_ERROR));
        // The names differ: KEYS_UPDATE_STARTED becomes DEVICE_KEYS_UPDATE_STARTED.
        assertEquals(ECLTransactionProgress.DEVICE_KEYS_UPDATE_STARTED, RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.KEYS_UPDATE_STARTED));
        assertEquals(ECLTransactionProgress.SURCHARGE_CONFIRMATION_CHANGE_CARD, RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.SURCHARGE_CONFIRMATION_CHANGE_CARD));
    }

    @Test
    public void rbaStatusesWithoutProgressAreDropped() {
        assertNull(RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.UNDEFINED));
        assertNull(RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.LANGUAGE_SELECTED_MANUALLY));
        assertNull(RBAWrapperStatusToTransactionProgress.convert(IngenicoRbaWrapperStatus.CONFIGURATION_CHECKER_STARTED));
        // A null status gives null back rather than throwing.
        assertNull(RBAWrapperStatusToTransactionProgress.convert(null));
    }

    @Test
    public void ruaStatusesBecomeProgressOrAreDropped() {
        assertEquals(ECLTransactionProgress.SMARTCARD_PROCESSING, RuaWrapperStatusToTransactionProgress.convert(RuaWrapperStatus.SMARTCARD_PROCESSING));
        assertEquals(ECLTransactionProgress.CARD_FALLBACK_PROMPT, RuaWrapperStatusToTransactionProgress.convert(RuaWrapperStatus.CARD_FALLBACK_PROMPT));
        // The names differ here too: UPDATING_FIRMWARE maps to FIRMWARE_UPDATE_STARTED.
        assertEquals(ECLTransactionProgress.FIRMWARE_UPDATE_STARTED, RuaWrapperStatusToTransactionProgress.convert(RuaWrapperStatus.UPDATING_FIRMWARE));
        // A cardholder cancel yields no progress value.
        assertNull(RuaWrapperStatusToTransactionProgress.convert(RuaWrapperStatus.CARDHOLDER_CANCELLED));
        assertNull(RuaWrapperStatusToTransactionProgress.convert(RuaWrapperStatus.UNDEFINED));
        assertNull(RuaWrapperStatusToTransactionProgress.convert(null));
    }

    @Test
    public void allowedCardTypesBecomeWrapperPaymentTypes() {
        assertEquals(IngenicoPaymentType.CREDIT, RBAWrapperPaymentTypeToTenderType.convert(ECLCardType.CREDIT));
        assertEquals(IngenicoPaymentType.DEBIT, RBAWrapperPaymentTypeToTenderType.convert(ECLCardType.DEBIT));
        // UNKNOWN has no payment type in either wrapper, as the RUA check below shows too.
        assertNull(RBAWrapperPaymentTypeToTenderType.convert(ECLCardType.UNKNOWN));
        assertEquals(RuaPaymentType.CREDIT, RuaWrapperPaymentTypeToTenderType.convert(ECLCardType.CREDIT));
        assertEquals(RuaPaymentType.DEBIT, RuaWrapperPaymentTypeToTenderType.convert(ECLCardType.DEBIT));
        assertNull(RuaWrapperPaymentTypeToTenderType.convert(ECLCardType.UNKNOWN));
    }
}
