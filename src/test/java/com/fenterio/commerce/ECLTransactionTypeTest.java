/*
 * Pins down the classification helpers of ECLTransactionType: which types a card-reader
 * transaction may reverse, how the pre-auth family is grouped, how the sale and refund checks
 * treat the types that search results report, and which types trigger an extra-charge lookup. Each
 * test asserts both sides of a rule, so a check that becomes wider or narrower fails.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

import org.junit.Test;

public class ECLTransactionTypeTest {

    /**
     * Builds card-reader details for the type with a fixed 1000-cent USD amount and asks whether
     * reversal is allowed, so only the type varies between assertions.
     */
    private static boolean reverseAllowed(ECLTransactionType type) {
        return new ECLCardReaderTransactionDetails(type, new ECLMoney(ECLCurrencyCode.USD, 1000L)).isReverseAllowed();
    }

    @Test
    public void cardReaderReversesOnlySalesAndPreAuths() {
        assertTrue(reverseAllowed(ECLTransactionType.SALE));
        assertTrue(reverseAllowed(ECLTransactionType.PRE_AUTH));
        assertFalse(reverseAllowed(ECLTransactionType.STANDALONE_REFUND));
        assertFalse(reverseAllowed(ECLTransactionType.LINKED_REFUND));
        assertFalse(reverseAllowed(ECLTransactionType.BALANCE_INQUIRY));
        assertFalse(reverseAllowed(ECLTransactionType.MONEY_TRANSFER_OCT));
    }

    @Test
    public void preAuthFamilyIsPreAuthBasedButOnlyTheOriginalCountsAsSaleOrPreAuth() {
        // Each pre-auth variant counts as pre-auth based but not as a sale. The type name is the
        // assertion message, so a failure shows which variant broke.
        for (ECLTransactionType type : new ECLTransactionType[] {ECLTransactionType.PRE_AUTH,
                ECLTransactionType.PRE_AUTH_INCREMENT, ECLTransactionType.PRE_AUTH_COMPLETE, ECLTransactionType.PRE_AUTH_DELETE}) {
            assertTrue(type.name(), ECLTransactionType.isPreAuthBased(type));
            assertFalse(type.name(), ECLTransactionType.isSale(type));
        }
        assertTrue(ECLTransactionType.isSaleOrPreAuth(ECLTransactionType.PRE_AUTH));
        assertFalse(ECLTransactionType.isSaleOrPreAuth(ECLTransactionType.PRE_AUTH_COMPLETE));
        assertFalse(ECLTransactionType.isPreAuthBased(ECLTransactionType.SALE));
        // A null type is answered with false rather than an exception.
        assertFalse(ECLTransactionType.isPreAuthBased(null));
    }

    @Test
    public void salesAndRefundsAsSearchResultsReportThem() {
        // ConvergeResponseMapper reports a forced sale as FORCED_SALE and a return as REFUND.
        assertTrue(ECLTransactionType.isSale(ECLTransactionType.FORCED_SALE));
        assertTrue(ECLTransactionType.isSaleOrPreAuth(ECLTransactionType.FORCED_SALE));
        assertTrue(ECLTransactionType.isRefund(ECLTransactionType.REFUND));
        assertTrue(ECLTransactionType.isRefund(ECLTransactionType.STANDALONE_REFUND));
        assertFalse(ECLTransactionType.isRefund(ECLTransactionType.VOID));
        assertFalse(ECLTransactionType.isSale(ECLTransactionType.TIP_ADJUST));
    }

    @Test
    public void extraChargeIsLookedUpForSalesAndPreAuthsOnly() {
        assertTrue(ECLTransactionType.shouldPerformExtraChargeLookup(ECLTransactionType.SALE));
        assertTrue(ECLTransactionType.shouldPerformExtraChargeLookup(ECLTransactionType.PRE_AUTH));
        // A forced sale passes isSale and isSaleOrPreAuth but gets no extra-charge lookup, so the
        // lookup rule is narrower than the sale rule.
        assertFalse(ECLTransactionType.shouldPerformExtraChargeLookup(ECLTransactionType.FORCED_SALE));
        assertFalse(ECLTransactionType.shouldPerformExtraChargeLookup(ECLTransactionType.STANDALONE_REFUND));
        assertFalse(ECLTransactionType.shouldPerformExtraChargeLookup(ECLTransactionType.PRE_AUTH_COMPLETE));
    }
}
