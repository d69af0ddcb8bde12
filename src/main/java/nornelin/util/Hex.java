package nornelin.util;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hex Utility class.
 *
 * Converts a String to Hex and Hex to String
 *
 */
public final class Hex {
    /** Internal logger */
    private static final Logger logger = LoggerFactory.getLogger(Hex.class);

    /**
     * Constructor set to private so it can't be instantiated
     */
    private Hex(){
    }

    /**
     * Encodes String to Hex
     *
     * @param str String to encode
     * @return hex representation or "" on exception
     */
    public static String encodeToHex(final String str){
        String hex = "";
        try {
            // Each byte becomes exactly two upper-case digits, so "A" gives "41" and "" gives "";
            // null input throws and returns "".
            StringBuilder sb = new StringBuilder();
            for (byte b : str.getBytes(Charset.forName("UTF-8"))) {
                sb.append(String.format("%02X", b));
            }
            hex = sb.toString();
        } catch (Exception e){
            logger.warn("Error encoding from String to Hex",e);
        }
        return hex;
    }

    /**
     * Decodes a hex encoded string to String
     *
     * @param hex the hex String
     * @return the String value or "" on exception
     */
    public static String decode(final String hex){
        String str = "";
        try {
            int len = hex.length();
            byte[] data = new byte[len / 2];
            for(int i = 0; i < len; i+=2){
                // Each digit pair forms one byte, high digit first, so "4A" becomes 0x4A; an odd
                // length throws on the last pair and returns "".
                data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                        + Character.digit(hex.charAt(i+1),16));
            }
            str = new String(data, Charset.forName("UTF-8"));
        } catch (Exception e) {
            logger.warn("Error decoding from Hex to String",e);
        }
        return str;
    }
}
