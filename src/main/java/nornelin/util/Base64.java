package nornelin.util;

/**
 * Base64 coding; the flags are those of android.util.Base64 (0 default, 2 no wrap).
 */
public interface Base64 {
    String encodeToString(byte[] input, int flags);

    byte[] decode(String input, int flags);
}
