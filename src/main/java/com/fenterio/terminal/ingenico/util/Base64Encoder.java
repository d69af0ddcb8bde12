/*
 * Converts bytes to standard Base64 text, padding with '=' and optionally putting CRLF between
 * 76-character lines. The output array is sized exactly first, whole 3-byte groups are encoded in
 * order, and a 1- or 2-byte tail fills the last four slots. Null or empty input gives an empty
 * string.
 */
package com.fenterio.terminal.ingenico.util;

/**
 * Base64 encoder with optional CRLF line separators every 76 characters.
 */
public final class Base64Encoder {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static char[] encodeToCharArray(byte[] source, boolean lineSep) {

        int sourceLength = source != null ? source.length : 0;

        if (sourceLength == 0) {
            return new char[0];
        }
        int encodableLength = sourceLength / 3 * 3;
        // Four characters per started 3-byte group; + binds tighter than <<, so 4 bytes give
        // ((4-1)/3+1)<<2 = 8.
        int encodedCharCount = (sourceLength - 1) / 3 + 1 << 2;
        // Two extra characters per break between 76-character lines: 80 characters need (79/76)<<1
        // = 2 more, while exactly 76 need none.
        int destLength = lineSep ? encodedCharCount + ((encodedCharCount - 1) / 76 << 1) : encodedCharCount;
        char[] dest = new char[destLength];

        int srcIndex = 0;
        int destIndex = 0;
        int lineCharCount = 0;
        while (srcIndex < encodableLength) {
            int value = (source[srcIndex++] & 0xff) << 16 | (source[srcIndex++] & 0xff) << 8 | source[srcIndex++] & 0xff;
            dest[destIndex++] = ALPHABET[value >>> 18 & 0x3f];
            dest[destIndex++] = ALPHABET[value >>> 12 & 0x3f];
            dest[destIndex++] = ALPHABET[value >>> 6 & 0x3f];
            dest[destIndex++] = ALPHABET[value & 0x3f];
            // 19 groups make 76 characters; the index check keeps a separator off the very end of
            // the output.
            if (lineSep && ++lineCharCount == 19 && destIndex < destLength - 2) {
                dest[destIndex++] = '\r';
                dest[destIndex++] = '\n';
                lineCharCount = 0;
            }
        }
        int remaining = sourceLength - encodableLength;
        if (remaining > 0) {
            // Packs the tail into 18 bits; the single byte 0x4D gives 0x4D<<10, which yields 'T'
            // and 'Q' followed by "==".
            int value = ((source[encodableLength] & 0xff) << 10) | (remaining == 2 ? ((source[sourceLength - 1] & 0xff) << 2) : 0);
            dest[destLength - 4] = ALPHABET[value >> 12];
            dest[destLength - 3] = ALPHABET[value >>> 6 & 0x3f];
            dest[destLength - 2] = remaining == 2 ? ALPHABET[value & 0x3f] : '=';
            dest[destLength - 1] = '=';
        }
        return dest;
    }

    public static String encodeToString(byte[] source, boolean lineSep) {
        return new String(encodeToCharArray(source, lineSep));
    }

}
