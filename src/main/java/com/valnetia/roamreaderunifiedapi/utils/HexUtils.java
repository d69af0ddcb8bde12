package com.valnetia.roamreaderunifiedapi.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Hex string helpers for the reader commands and replies.
 */
public class HexUtils {

    private HexUtils() {
    }

    /**
     * Big-endian unsigned value of the bytes (at most four are significant).
     */
    public static Integer byteArrayToInt(byte[] data) {
        int value = 0;
        if (data != null) {
            for (byte b : data) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    /**
     * XOR of all bytes of the hex string, as two hex digits.
     */
    public static String calculateLrc(String hexData) {
        int lrc = 0;
        for (byte b : convertHexToByteArray(hexData)) {
            lrc ^= b & 0xFF;
        }
        return String.format(Locale.US, "%02X", lrc);
    }

    /**
     * The hex of the string's ASCII bytes, e.g. "AB" gives "4142".
     */
    public static String convertASCII2HexaDecimal(String ascii) {
        StringBuilder hex = new StringBuilder();
        if (ascii != null) {
            for (byte b : ascii.getBytes(StandardCharsets.ISO_8859_1)) {
                hex.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }

    public static byte[] convertHexToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The ASCII text of a hex string, e.g. "4142" gives "AB".
     */
    public static String convertHexToString(String hex) {
        return new String(convertHexToByteArray(hex), StandardCharsets.ISO_8859_1);
    }
}
