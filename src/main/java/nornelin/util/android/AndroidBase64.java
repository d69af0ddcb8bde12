/*
 * Forwards both calls unchanged to android.util.Base64, so the flag ints keep that class's
 * meanings.
 */
package nornelin.util.android;

import nornelin.util.Base64;

/**
 * Base64 done by android.util.Base64.
 */
public class AndroidBase64 implements Base64 {

    @Override
    public String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    @Override
    public byte[] decode(String input, int flags) {
        return android.util.Base64.decode(input, flags);
    }
}
