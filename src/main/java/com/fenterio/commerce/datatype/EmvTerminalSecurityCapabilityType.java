package com.fenterio.commerce.datatype;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each constant is a single bit within one byte. 0x10 and the low bits other than 0x08 have no
 * constant here.
 */
public enum EmvTerminalSecurityCapabilityType {


    SDA(0x80),

    DDA(0x40),

    CARD_CAPTURE(0x20),

    CDA(0x08);

    /**
     * Keys must stay distinct bits. A repeated bit value would make the later constant replace the
     * earlier one.
     */
    private static final Map<Integer, EmvTerminalSecurityCapabilityType> typesByBitValue = new HashMap<>();

    private Integer bitValue;

    static {
        for (EmvTerminalSecurityCapabilityType type : EnumSet.allOf(EmvTerminalSecurityCapabilityType.class)) {
            typesByBitValue.put(type.getBitValue(), type);
        }
    }

    private EmvTerminalSecurityCapabilityType(final Integer bitValue) {
        this.bitValue = bitValue;
    }

    public Integer getBitValue() {
        return bitValue;
    }

    public static EmvTerminalSecurityCapabilityType getSecurityCapabilityTypeByBinaryString(String byteInBinaryString) {
        EmvTerminalSecurityCapabilityType retValue = null;
        // should not get longer than 8 bits
        if (byteInBinaryString == null || byteInBinaryString.isEmpty() || byteInBinaryString.length() > 8) {
            return retValue;
        }

        try {
            // Example: "01000000" parses to 0x40 and yields DDA. "00010000" parses to 0x10, which
            // has no constant, so the result is null.
            int key = Integer.parseInt(byteInBinaryString, 2);
            if (typesByBitValue.containsKey(key)) {
                retValue = typesByBitValue.get(key);
            }
        } catch (NumberFormatException e) {
            // if the value is not a valid number, it's invalid and we'll just return null
        }
        return retValue;
    }

    public static EmvTerminalSecurityCapabilityType getSecurityCapabilityTypeByHexString(String byteInHexString) {
        EmvTerminalSecurityCapabilityType retValue = null;
        // should not get longer than 2 digits
        if (byteInHexString == null || byteInHexString.isEmpty() || byteInHexString.length() > 2) {
            return retValue;
        }

        try {
            // Example: "08" yields CDA. "C8" is several flags combined and yields null.
            int key = Integer.parseInt(byteInHexString, 16);
            if (typesByBitValue.containsKey(key)) {
                retValue = typesByBitValue.get(key);
            }

        } catch (NumberFormatException e) {
            // if the value is not a valid number, it's invalid and we'll just return null
        }

        return retValue;
    }

    public static EmvTerminalSecurityCapabilityType getSecurityCapabilityTypeByByte(byte typeByte) {
        return getSecurityCapabilityTypeByHexString(HexDataUtil.byteArrayToHexString(new byte[] { typeByte }));
    }

    /**
     * Combined bits are split into their flags. 0xC8 gives SDA, DDA and CDA; the 0x10 bit is
     * ignored and 0 gives an empty set. The set is ordered by declaration order.
     */
    public static Set<EmvTerminalSecurityCapabilityType> getTypesForHexValue(int hexValue) {
        Set<EmvTerminalSecurityCapabilityType> types = new TreeSet<>();

        for(int typeValue : typesByBitValue.keySet()) {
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
