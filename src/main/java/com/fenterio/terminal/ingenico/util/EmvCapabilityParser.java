/*
 * Converts EMV terminal-capability and cardholder-verification hex strings into typed objects, and
 * converts terminal capabilities back to hex. Each parser turns hex into a byte array and checks
 * its length before decoding. Input that is null, blank or the wrong length gives null, or an
 * empty list for the CVM list. No state is kept between calls.
 */
package com.fenterio.terminal.ingenico.util;

import com.fenterio.commerce.datatype.EmvTerminalCardInputCapabilityType;
import com.fenterio.commerce.datatype.EmvTerminalCvmCapabilityType;
import com.fenterio.commerce.datatype.EmvTerminalSecurityCapabilityType;
import com.fenterio.terminal.ingenico.CardholderValidationAction;
import com.fenterio.terminal.ingenico.CardholderValidationFailureAction;
import com.fenterio.terminal.ingenico.CardholderValidationMethod;
import com.fenterio.terminal.ingenico.CardholderValidationOutcome;
import com.fenterio.terminal.ingenico.CardholderValidationResult;
import com.fenterio.terminal.ingenico.CardholderValidationRule;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvTerminalCapabilities;

import java.util.ArrayList;
import java.util.List;

public final class EmvCapabilityParser {

    /**
     * Accepts exactly three bytes (six hex digits): byte 0 holds card input, byte 1 CVM and byte 2
     * security capabilities. Any other length returns null.
     */
    public static IngenicoEmvTerminalCapabilities parseTerminalCapabilities(String hex) {
        IngenicoEmvTerminalCapabilities terminalCapabilities = null;
        if (StringUtil2.isNotBlank(hex)) {
            byte[] bytes = HexDataUtil.hexStringToByteArray(hex);
            if (bytes.length == 3) {
                terminalCapabilities = new IngenicoEmvTerminalCapabilities();
                terminalCapabilities.setCardInputCapabilities(EmvTerminalCardInputCapabilityType.getTypesForHexValue(bytes[0]));
                terminalCapabilities.setCvmCapabilities(EmvTerminalCvmCapabilityType.getTypesForHexValue(bytes[1]));
                terminalCapabilities.setSecurityCapabilities(EmvTerminalSecurityCapabilityType.getTypesForHexValue(bytes[2]));
            }
        }
        return terminalCapabilities;
    }

    /**
     * Reverses parseTerminalCapabilities by packing the three capability bytes in the same order.
     * Returns null for null input.
     */
    public static String toHexString(IngenicoEmvTerminalCapabilities terminalCapabilities) {
        String value = null;
        if (terminalCapabilities != null) {
            byte b1 = terminalCapabilities.getCardInputCapabilitiesAsByte();
            byte b2 = terminalCapabilities.getCvmCapabilitiesAsByte();
            byte b3 = terminalCapabilities.getSecurityCapabilitiesAsByte();
            byte[] byteArray = new byte[]{b1, b2, b3};

            value = HexDataUtil.byteArrayToHexString(byteArray);
        }
        return value;
    }

    /**
     * Reads the bytes as method/rule pairs and adds one action per pair. The bound cvm.length - 1
     * drops an odd trailing byte: 5 bytes give pairs at i=0 and i=2, so 2 actions, and byte 4 is
     * ignored.
     */
    public static List<CardholderValidationAction> parseCvmList(String hex) {
        List<CardholderValidationAction> list = new ArrayList<>();
        byte[] cvm = hex != null ? HexDataUtil.hexStringToByteArray(hex) : null;
        if (cvm != null && cvm.length > 1) {
            for (int i = 0; i < cvm.length - 1; i += 2) {
                byte b1 = cvm[i];
                byte b2 = cvm[i + 1];

                CardholderValidationMethod validationMethod = CardholderValidationMethod.getCardholderValidationMethodByByte(b1);
                CardholderValidationRule validationRule = CardholderValidationRule.getCardholderValidationRuleByByte(b2);

                // The & 0xFF mask is required because Integer.toHexString((byte)0xC2) alone yields
                // "ffffffc2". The second character of the 8-bit binary string is bit 0x40. For
                // example, 0x42 becomes "01000010", which gives v=1.
                String b1Hex = HexDataUtil.hexStringToBinaryString(Integer.toHexString(b1 & 0xFF), 8);
                int v = Integer.parseInt(b1Hex.substring(1, 2));
                CardholderValidationFailureAction validationNextAction = CardholderValidationFailureAction.getCardholderValidationMethodByBitValue(v);

                CardholderValidationAction action = new CardholderValidationAction(validationMethod, validationRule, validationNextAction);
                list.add(action);
            }
        }
        return list;
    }

    /**
     * Same decoding as one parseCvmList entry, with a third byte for the result. Any length other
     * than three returns null.
     */
    public static CardholderValidationOutcome parseCvmResult(String hex) {
        byte[] cvmResult = hex != null ? HexDataUtil.hexStringToByteArray(hex) : null;
        if (cvmResult != null && cvmResult.length == 3) {
            byte b1 = cvmResult[0];
            byte b2 = cvmResult[1];
            byte b3 = cvmResult[2];

            CardholderValidationMethod validationMethod = CardholderValidationMethod.getCardholderValidationMethodByByte(b1);
            CardholderValidationRule validationRule = CardholderValidationRule.getCardholderValidationRuleByByte(b2);
            CardholderValidationResult validationResult = CardholderValidationResult.getCardholderValidationResultByByte(b3);
            String b1Hex = HexDataUtil.hexStringToBinaryString(Integer.toHexString(b1 & 0xFF), 8);
            int v = Integer.parseInt(b1Hex.substring(1, 2));
            CardholderValidationFailureAction failureAction = CardholderValidationFailureAction.getCardholderValidationMethodByBitValue(v);

            CardholderValidationOutcome outcome = new CardholderValidationOutcome(validationMethod, validationRule, failureAction, validationResult);

            return outcome;
        }
        return null;
    }
}
