/*
 * Helpers around two native calls, encode and decode, that transform bytes with a key. The
 * wrappers convert between Strings, StringBuilders, UTF-8 bytes and Base64 text on the way in and
 * out; every path ends in the same native encode or decode.
 */
package com.fenterio.commerce;

import com.fenterio.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

class EncoderJNI
{

    /**
     * Encodes and decodes data with a key through native code.
     */

    public static native byte[] decode(byte[] keyBytes, byte[] encodedBytes);

    /**
     * Both native methods take the key first and the data second; every wrapper below keeps that
     * order.
     */
    public static native byte[] encode(byte[] keyBytes, byte[] decodedBytes);

    private static final String _UTF8 = "UTF-8";

    public static byte[] encodeStringBuilder(byte[] keyBytes, StringBuilder decodedString)
            throws UnsupportedEncodingException
    {

        // Encodes through a CharBuffer over the builder's characters instead of calling
        // toString().
        CharSequence cs = decodedString.subSequence(0, decodedString.length());
        ByteBuffer bb = Charset.forName(_UTF8).encode( CharBuffer.wrap(cs));
        // Sized from remaining(), not the buffer's backing array, which can be longer than the
        // encoded content.
        byte[] decodedBytes = new byte[bb.remaining()];
        bb.get(decodedBytes);

        return encodeBytes(keyBytes, decodedBytes);
    }

    public static byte[] encodeString(byte[] keyBytes, String decodedString)
            throws UnsupportedEncodingException
    {
        // A character the JVM cannot map would surface as UnsupportedEncodingException, which
        // callers must handle.
        final byte[] decodedBytes = decodedString.getBytes(_UTF8);

        return encodeBytes(keyBytes, decodedBytes);
    }

    public static byte[] encodeBytes(byte[] keyBytes, byte[] decodedBytes)
    {
        return encode(keyBytes, decodedBytes);
    }

    public static String encodeStringToBase64String(byte[] keyBytes, String decodedString)
            throws UnsupportedEncodingException
    {
        return Base64.encodeToString(encodeString(keyBytes, decodedString), 0);
    }

    public static String encodeStringBuilderToBase64String(byte[] keyBytes, StringBuilder plaintext)
            throws UnsupportedEncodingException
    {
        return Base64.encodeToString(encodeStringBuilder(keyBytes, plaintext), 0);
    }

    public static String encodeBytesToBase64String(byte[] keyBytes, byte[] decodedBytes)
    {
        return Base64.encodeToString(encodeBytes(keyBytes, decodedBytes), 0);
    }

    /**
     * Counterpart of encodeBytes; no Base64 or charset step.
     */
    public static byte[] decodeBytes(byte[] keyBytes, byte[] encodedBytes)
    {
        return decode(keyBytes, encodedBytes);
    }

    public static String decodeBytesToString(byte[] keyBytes, byte[] encodedBytes)
            throws UnsupportedEncodingException
    {
        return new String(decode(keyBytes, encodedBytes), _UTF8);
    }

    public static byte[] decodeBase64String(byte[] keyBytes, String base64EncodedString)
    {
        // The encoded bytes arrive as Base64 text and are unwrapped before the native decode.
        byte[] encodedBytes = Base64.decode(base64EncodedString, 0);

        return decodeBytes(keyBytes, encodedBytes);
    }

    public static StringBuilder decodeBase64StringToStringBuilder(byte[] keyBytes, String base64EncodedString)
            throws UnsupportedEncodingException
    {
        byte[] decodedBytes = decodeBase64String(keyBytes, base64EncodedString);
        StringBuilder buffer = new StringBuilder();

        // read char by char so the decoded text never becomes a String
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(decodedBytes);
            // Reading through a Reader turns the UTF-8 bytes into chars one at a time, without an
            // intermediate String.
            InputStreamReader isr = new InputStreamReader(is, "UTF8");
            Reader in = new BufferedReader(isr);
            int ch;
            // read() returns -1 at end of data, which ends the loop; each value is one UTF-16
            // char.
            while ((ch = in.read()) > -1) {
                buffer.append((char) ch);
            }
        } catch (IOException e) {

        }

        // If an IOException occurs, whatever was read up to that point is returned.
        return buffer;
    }

    public static String decodeBase64StringToString(byte[] keyBytes, String base64EncodedString)
            throws UnsupportedEncodingException
    {
        byte[] decodedBytes = decodeBase64String(keyBytes, base64EncodedString);

        // Unlike the StringBuilder variant, this builds a String from the decoded bytes in one
        // step.
        return new String(decodedBytes, _UTF8);
    }

}
