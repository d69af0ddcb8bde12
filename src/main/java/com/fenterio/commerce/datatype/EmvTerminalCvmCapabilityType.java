package com.fenterio.commerce.datatype;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each constant is a single bit within one byte. The string and byte lookups below match only a
 * value with exactly one of these bits set.
 */
public enum EmvTerminalCvmCapabilityType {

    PLAINTEXT_PIN_VERIFICATION_BY_ICC(0x80),

    ENCIPHERED_PIN_VERIFICATION_ONLINE(0x40),

    SIGNATURE_VERIFICATION(0x20),

    ENCIPHERED_PIN_VERIFICATION_OFFLINE(0x10),

    NO_CVM_REQUIRED(0x08);

    /**
     * Filled once in the static block below. Keys stay unique only while every constant has a
     * distinct bit; a repeated bit would let the later constant overwrite the earlier one.
     */
    private static final Map<Integer, EmvTerminalCvmCapabilityType> typesByBitValue = new HashMap<>();


    private Integer bitValue;

    static {
        for (EmvTerminalCvmCapabilityType type : EnumSet.allOf(EmvTerminalCvmCapabilityType.class)) {
            typesByBitValue.put(type.getBitValue(), type);
        }
    }

    private EmvTerminalCvmCapabilityType(final Integer bitValue) {
        this.bitValue = bitValue;
    }

    public Integer getBitValue() {
        return bitValue;
    }

    public static EmvTerminalCvmCapabilityType getCvmCapabilityTypeByBinaryString(String byteInBinaryString) {
        EmvTerminalCvmCapabilityType retValue = null;
        // should not get longer than 8 bits
        if (byteInBinaryString == null || byteInBinaryString.isEmpty() || byteInBinaryString.length() > 8) {
            return retValue;
        }

        try {
            // Example: "00100000" parses to 0x20 and yields SIGNATURE_VERIFICATION. "00110000"
            // parses to 0x30, which matches no single constant, so the result is null.
            int key = Integer.parseInt(byteInBinaryString, 2);
            if (typesByBitValue.containsKey(key)) {
                retValue = typesByBitValue.get(key);
            }
        } catch (NumberFormatException e) {
            // if the value is not a valid number, it's invalid and we'll just return null
        }
        return retValue;
    }

    public static EmvTerminalCvmCapabilityType getCvmCapabilityTypeByHexString(String byteInHexString) {
        EmvTerminalCvmCapabilityType retValue = null;

        // should not get longer than 2 digits
        if (byteInHexString == null || byteInHexString.isEmpty() || byteInHexString.length() > 2) {
            return retValue;
        }

        try {
            // Example: "20" yields SIGNATURE_VERIFICATION. "28" is two flags combined, so the
            // result is null; use getTypesForHexValue for combined bytes.
            int key = Integer.parseInt(byteInHexString, 16);
            if (typesByBitValue.containsKey(key)) {
                retValue = typesByBitValue.get(key);
            }
        } catch (NumberFormatException e) {
            // if the value is not a valid number, it's invalid and we'll just return null
        }

        return retValue;
    }

    public static EmvTerminalCvmCapabilityType getCvmCapabilityTypeByByte(byte typeByte) {
        return getCvmCapabilityTypeByHexString(HexDataUtil.byteArrayToHexString(new byte[] { typeByte }));
    }

    /**
     * Unlike the lookups above, this accepts combined bits. 0x28 gives SIGNATURE_VERIFICATION and
     * NO_CVM_REQUIRED, 0 gives an empty set, and unknown bits are ignored. TreeSet keeps
     * declaration order whatever the HashMap key order.
     */
    public static Set<EmvTerminalCvmCapabilityType> getTypesForHexValue(int hexValue) {
        Set<EmvTerminalCvmCapabilityType> types = new TreeSet<>();

        for (int typeValue : typesByBitValue.keySet()) {
            // if the value of the particular type has a '1' (i.e. not zero) in
            // the same spot as the given hex value, then this type exists in
            // the given hex value and the result of the bitwise & will be
            // non-zero
            if ((hexValue & typeValue) != 0) {
                types.add(typesByBitValue.get(typeValue));
            }
        }

        return types;
    }
}
