/*
 * Maps the low six bits of a verification method byte to a named method. The input can be a byte,
 * a hex string or a six-character binary string, and each path ends in the binary lookup.
 * Unmatched patterns give UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.util.HexDataUtil;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CardholderValidationMethod {

    UNKNOWN (""),

    FAIL_CVM_PROCESSING ("000000"),
    PLAINTEXT_PIN_VERIFICATION_BY_ICC ("000001"),
    ENCIPHERED_PIN_VERIFICATION_ONLINE ("000010"),
    PLAINTEXT_PIN_VERIFICATION_BY_ICC_AND_SIGNATURE ("000011"),
    ENCIPHERED_PIN_VERIFICATION_BY_ICC ("000100"),
    ENCIPHERED_PIN_VERIFICATION_BY_ICC_AND_SIGNATURE ("000101"),
    SIGNATURE ("011110"),
    NO_CVM_REQUIRED ("011111"),
    NO_CVM_PERFORMED ("111111");

    /**
     * Keyed by six-character binary strings and filled once when the class loads.
     */
    private static final Map<String, CardholderValidationMethod> methodsByCode = new HashMap<String, CardholderValidationMethod>();

    static {
        for (CardholderValidationMethod method : EnumSet.allOf(CardholderValidationMethod.class)) {
            methodsByCode.put(method.getId(), method);
        }
    }

    private String code;

    private CardholderValidationMethod(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Requires an exact match on all six characters. For example, "10" or "0000010" gives UNKNOWN.
     */
    public static CardholderValidationMethod getCardholderValidationMethodByBinaryString(String binaryString) {
        if (methodsByCode.containsKey(binaryString))
            return methodsByCode.get(binaryString);
        else
            return UNKNOWN;
    }

    /**
     * Parses the hex as an unsigned number and writes it in binary. It left-pads to eight digits
     * with zeros, then keeps characters 2 to 7, which drops the top two bits. For example, "42" is
     * 1000010, padded to 01000010, which gives 000010 and so ENCIPHERED_PIN_VERIFICATION_ONLINE.
     * Text that is not hex throws NumberFormatException.
     */
    public static CardholderValidationMethod getCardholderValidationMethodByHexString(String methodByteInHexString) {
        BigInteger bigMethod = new BigInteger(methodByteInHexString, 16);
        String binaryRepresentation = bigMethod.toString(2);

        String trimmedBinaryRepresentation = String.format("%8s", binaryRepresentation).replace(' ', '0').substring(2,8);
        return getCardholderValidationMethodByBinaryString(trimmedBinaryRepresentation);
    }

    /**
     * Wraps the byte in a one-element array and formats it with HexDataUtil before decoding. The
     * result depends on that helper's hex output.
     */
    public static CardholderValidationMethod getCardholderValidationMethodByByte(byte methodByte) {
        return getCardholderValidationMethodByHexString(HexDataUtil.byteArrayToHexString(new byte[]{methodByte}));
    }
}
