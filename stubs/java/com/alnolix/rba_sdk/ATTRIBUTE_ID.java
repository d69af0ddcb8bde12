/*
 * Stand-in for the vendor RBA SDK's ATTRIBUTE_ID (the real Java API ships with the native RBA SDK and
 * is not available here). Only the constants the project uses are present. The integer codes are
 * this stand-in's own: a native library built against it must use the same numbering.
 */
package com.alnolix.rba_sdk;

public enum ATTRIBUTE_ID {
    SSL_LOCAL_CERTIFICATE_FILE,
    SSL_PRIVATE_KEY_FILE,
    SSL_SECURE_PROTOCOL;

    /** The integer code of an id: its position in this enum. */
    public static int toInteger(ATTRIBUTE_ID x) {
        return x.ordinal();
    }

    public static ATTRIBUTE_ID fromInteger(int i) throws Exception {
        ATTRIBUTE_ID[] all = values();
        if (i < 0 || i >= all.length) {
            throw new Exception("unknown ATTRIBUTE_ID " + i);
        }
        return all[i];
    }
}
