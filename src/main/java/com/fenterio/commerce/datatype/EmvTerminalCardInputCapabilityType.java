/*
 * Maps the three card input capability bits of a one-byte value to enum constants. Single values
 * can be read from a binary string, a hex string or a raw byte, and all set bits can be read from
 * an int. The single-value lookups match only a value with exactly one of these bits set and
 * return null otherwise.
 */
package com.fenterio.commerce.datatype;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public enum EmvTerminalCardInputCapabilityType {

	MANUAL(128), // 10000000
	MSR(64), // 01000000
	CHIP(32); // 00100000
	
	private Integer bitValue;
	
	EmvTerminalCardInputCapabilityType(Integer bitValue) {
		this.bitValue = bitValue;
	}
	
	public Integer getBitValue() {
		return bitValue;
	}
	
	private static final Map<Integer, EmvTerminalCardInputCapabilityType> typesByValue 
				= new HashMap<Integer, EmvTerminalCardInputCapabilityType>();
    static {
		for (EmvTerminalCardInputCapabilityType type : EnumSet.allOf(EmvTerminalCardInputCapabilityType.class)) {
			typesByValue.put(type.getBitValue(), type);
		}
    }
	
	public static EmvTerminalCardInputCapabilityType getCardInputCapabilityTypeByBinaryString(String byteInBinaryString) {
		// Up to eight binary digits: "10000000" is 128 and gives MANUAL, while "11000000" is 192,
		// matches no key and gives null.
		if (byteInBinaryString == null || byteInBinaryString.isEmpty() || byteInBinaryString.length() > 8) {
			return null;
		}
		
		EmvTerminalCardInputCapabilityType retValue = null;
		try {
			int key = Integer.parseInt(byteInBinaryString, 2);
			if (typesByValue.containsKey(key))
				retValue = typesByValue.get(key);
		}  catch (NumberFormatException nfe) {
			// ignore error and return null
		}
		return retValue;
	}
	
	public static EmvTerminalCardInputCapabilityType getCardInputCapabilityTypeByHexString(String byteInHexString) {
		// Up to two hex digits: "40" is 64 and gives MSR, while "60" combines two bits and gives
		// null.
		if (byteInHexString == null || byteInHexString.isEmpty() || byteInHexString.length() > 2) {
			return null;
		}
		
		EmvTerminalCardInputCapabilityType retValue = null;
		try {
			int key = Integer.parseInt(byteInHexString, 16);
			if (typesByValue.containsKey(key))
				retValue = typesByValue.get(key);
		}  catch (NumberFormatException nfe) {
			// ignore error and return null
		}
		return retValue;
	}
	
	public static EmvTerminalCardInputCapabilityType getCardInputCapabilityTypeByByte(byte typeByte) {
        byte[] bytes = new byte[1];
        bytes[0] = typeByte;
        String byteInHex = HexDataUtil.byteArrayToHexString(bytes);
        return getCardInputCapabilityTypeByHexString(byteInHex);
	}
	
	/**
	 * Tests each known bit against the mask; for example, 0xA0 sets 128 and 32 and gives MANUAL
	 * and CHIP. The TreeSet orders results by declaration order, and other bits are ignored.
	 */
	public static Set<EmvTerminalCardInputCapabilityType> getTypesForHexValue(int hexValue) {
		Set<EmvTerminalCardInputCapabilityType> types = new TreeSet<EmvTerminalCardInputCapabilityType>();
		for (int typeValue : typesByValue.keySet()) {
			if ((hexValue & typeValue) != 0) {
				types.add(typesByValue.get(typeValue));
			}
		}
		
		return types;
	}
}
