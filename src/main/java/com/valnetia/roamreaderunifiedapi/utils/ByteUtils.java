/*
 * Converts between hex text, byte arrays and strings, and strips zero padding; the methods are
 * independent static helpers, and the hex parser relies on hexCharToNibble to reject bad
 * characters.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ByteUtils {

    /**
     * Reads two characters per byte, high nibble first, and returns null for null input, odd
     * length or any non-hex character, never a partial list. Example: "1aFF" gives 0x1A, then 15 *
     * 16 + 15 = 255, which is stored as byte -1.
     */
    public static List<Byte> hexString2ByteArrayList(String hexString) {
        if (hexString == null) {
            return null;
        }

        if (hexString.length() % 2 != 0) {
            return null;
        }

        List<Byte> result = new ArrayList<Byte>();
        int size = hexString.length() / 2;

        for (int i = 0; i < size; i++) {
            char c0 = hexString.charAt(i * 2);
            char c1 = hexString.charAt(i * 2 + 1);
            byte b0 = hexCharToNibble(c0);
            byte b1 = hexCharToNibble(c1);
            if (b0 < 0 || b1 < 0) {
                return null;
            }
            byte b = (byte) ((b0 << 4) + b1);
            result.add(b);
        }

        return result;
    }

    /**
     * Masks each byte to 0-255 and pads it to two digits, so {5, -1} gives "05FF". A null array
     * throws in the loop, which is logged and returned as an empty string.
     */
    public static String byteArray2HexString(byte[] buf) {
        StringBuilder hexString = new StringBuilder();
        try {
            for (byte bit : buf) {
                String hex = Integer.toHexString(bit & 0xFF);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
        } catch (Exception e) {
            LogUtils.write("ByteUtil", e);
            return "";
        }

        return hexString.toString().toUpperCase();
    }

    /**
     * Decodes with the platform default charset, and returns null for null or empty input.
     */
    public static String byteArray2ASCIIString(byte[] buf) {
        if(buf != null && buf.length > 0) {
            return new String(buf, 0, buf.length);
        } else {
            return null;
        }
    }

    /**
     * Copies length bytes from index and decodes them as UTF-8; a range past the end of the source
     * makes arraycopy throw.
     */
    public static String byteArray2StringFromIndexWithLength(byte[] sourceByteArr, int index, int length) throws UnsupportedEncodingException {
        byte[] tlvValueBytes = new byte[length];
        System.arraycopy(sourceByteArr, index, tlvValueBytes, 0, tlvValueBytes.length);
        String result = new String(tlvValueBytes, "UTF-8");
        return result;
    }

    private static byte hexCharToNibble(char c) {
        byte b = -1;
        if ('0' <= c && c <= '9') {
            b = (byte) (c - '0');
        } else if ('a' <= c && c <= 'f') {
            b = (byte) (c - 'a' + 10);
        } else if ('A' <= c && c <= 'F') {
            b = (byte) (c - 'A' + 10);
        }
        return b;
    }

    /**
     * Keeps inner zeros, so {0,5,0,7,0} gives k=1 and j=3, hence {5,0,7}. An all-zero array leaves
     * j at -1, so it returns null, as it does for null or empty input.
     */
    public static byte[] trim(byte[] array) {
        byte[] result = null;
        if (array != null && array.length > 0) {
            int j;
            for (j = array.length - 1; j >= 0 && array[j] == 0; j--);
            int k;
            for (k = 0; k <= array.length - 1 && array[k] == 0; k++);

            if (j >= 0 && k <= array.length - 1) {
                int len = j - k + 1;
                result = new byte[len];
                System.arraycopy(array, k, result, 0, len);
            }
        }
        return result;
    }
}
