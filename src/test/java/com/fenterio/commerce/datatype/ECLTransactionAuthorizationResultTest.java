/*
 * Pins down which authorization results the static isApproved counts as approved. Full, offline
 * and partial approvals count. Declines, voice referral, a plain swipe, scheduled settlement,
 * UNKNOWN and null do not.
 */
package com.fenterio.commerce.datatype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ECLTransactionAuthorizationResultTest {

    @Test
    public void fullOfflineAndPartialApprovalsAreApproved() {
        assertTrue(ECLTransactionAuthorizationResult.isApproved(ECLTransactionAuthorizationResult.APPROVED));
        assertTrue(ECLTransactionAuthorizationResult.isApproved(ECLTransactionAuthorizationResult.APPROVED_OFFLINE));
        assertTrue(ECLTransactionAuthorizationResult.isApproved(ECLTransactionAuthorizationResult.PARTIALLY_APPROVED));
    }

    @Test
    public void declinesErrorsAndScheduledSettlementsAreNot() {
        // A scheduled settlement is judged by ECLSettleTransactionOutcome itself.
        for (ECLTransactionAuthorizationResult result : new ECLTransactionAuthorizationResult[] {
                ECLTransactionAuthorizationResult.DECLINED, ECLTransactionAuthorizationResult.DECLINED_BY_CARD,
                ECLTransactionAuthorizationResult.VOICE_REFERRAL, ECLTransactionAuthorizationResult.SWIPED_SUCCESSFULLY,
                ECLTransactionAuthorizationResult.SCHEDULED_FOR_SETTLEMENT, ECLTransactionAuthorizationResult.UNKNOWN, null}) {
            // The result's name is the failure message, and String.valueOf also handles null.
            // Passing null checks that isApproved returns false for it instead of throwing.
            assertFalse(String.valueOf(result), ECLTransactionAuthorizationResult.isApproved(result));
        }
    }
}
