/*
 * Checks how EmvCapabilityParser decodes three-byte hex CVM results into method, rule, result and
 * failure action, and how it handles input of the wrong length. A CVM result or terminal
 * capabilities string that is null or the wrong length yields null, while a CVM list that is too
 * short yields an empty list.
 */
package com.fenterio.terminal.ingenico.util;

import com.fenterio.terminal.ingenico.CardholderValidationFailureAction;
import com.fenterio.terminal.ingenico.CardholderValidationMethod;
import com.fenterio.terminal.ingenico.CardholderValidationOutcome;
import com.fenterio.terminal.ingenico.CardholderValidationResult;
import com.fenterio.terminal.ingenico.CardholderValidationRule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EmvCapabilityParserTest {

    @Test
    public void cvmResultDecodesMethodRuleResultAndFailureBit() {
        // Traced: method byte 0x1E has its 0x40 bit clear, so the failure action is FAIL_CVM, and
        // rule byte 03 with result byte 02 give the rule and success asserted below.
        CardholderValidationOutcome signature = EmvCapabilityParser.parseCvmResult("1E0302");
        assertEquals(CardholderValidationMethod.SIGNATURE, signature.getMethod());
        assertEquals(CardholderValidationRule.APPLY_ALWAYS_IF_SUPPORTED_BY_TERMINAL, signature.getRule());
        assertEquals(CardholderValidationResult.RESULT_SUCCESSFUL, signature.getResult());
        assertEquals(CardholderValidationFailureAction.FAIL_CVM, signature.getFailureAction());

        // 0x42: bit 7 set means "apply next method" on failure; the low six bits are online PIN.
        CardholderValidationOutcome onlinePin = EmvCapabilityParser.parseCvmResult("420001");
        assertEquals(CardholderValidationMethod.ENCIPHERED_PIN_VERIFICATION_ONLINE, onlinePin.getMethod());
        assertEquals(CardholderValidationFailureAction.APPLY_NEXT_METHOD, onlinePin.getFailureAction());
        assertEquals(CardholderValidationResult.RESULT_FAILED, onlinePin.getResult());

        // 0x5F masked to its low six bits is 0x1F, no CVM required; the set 0x40 bit changes only
        // the failure action, not the method.
        assertEquals(CardholderValidationMethod.NO_CVM_REQUIRED, EmvCapabilityParser.parseCvmResult("5F0000").getMethod());
    }

    @Test
    public void cvmInputOfWrongLengthGivesNothing() {
        // Two bytes instead of three give null rather than a partial outcome.
        assertNull(EmvCapabilityParser.parseCvmResult("1E03"));
        assertNull(EmvCapabilityParser.parseCvmResult(null));
        // Two bytes are too short for terminal capabilities, so the parser returns null.
        assertNull(EmvCapabilityParser.parseTerminalCapabilities("E0F8"));
        assertTrue(EmvCapabilityParser.parseCvmList("1E").isEmpty());
        // The list is read in two-byte entries: "42031E0300" holds two full entries plus one
        // leftover byte, which is dropped, and "1E" alone is too short for any entry.
        assertEquals(2, EmvCapabilityParser.parseCvmList("42031E0300").size());
    }
}
