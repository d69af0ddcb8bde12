package com.fenterio.terminal.ingenico.util;

/**
 * Hex text helpers for TLV and tag data.
 */
public final class HexDataUtil {

    private HexDataUtil() {
    }

    /**
     * Two upper-case hex digits per byte; null for a null array.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        return com.fenterio.commerce.datatype.HexDataUtil.byteArrayToHexString(bytes);
    }

    /**
     * Parses hex text, two digits per byte, either case. An odd-length text gets a leading "0".
     * Null gives null.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        String s = (hex.length() % 2 != 0) ? "0" + hex : hex;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * The binary digits of a hex value, left-padded with zeros to at least minLength digits:
     * ("81", 8) gives "10000001", ("1", 8) gives "00000001".
     */
    public static String hexStringToBinaryString(String hex, int minLength) {
        String bits = new java.math.BigInteger(hex, 16).toString(2);
        StringBuilder sb = new StringBuilder();
        for (int i = bits.length(); i < minLength; i++) {
            sb.append('0');
        }
        return sb.append(bits).toString();
    }
}
