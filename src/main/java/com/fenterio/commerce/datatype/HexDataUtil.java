package com.fenterio.commerce.datatype;

/**
 * Hex text helpers for byte data.
 */
public final class HexDataUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexDataUtil() {
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x0A, (byte) 0xF0} gives "0AF0".
     *
     * @return the hex text, or null for a null array
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
