/*
 * Stand-in for the vendor RBA SDK's ERROR_ID (the real Java API ships with the native RBA SDK and
 * is not available here). Only the constants the project uses are present. The integer codes are
 * this stand-in's own: a native library built against it must use the same numbering.
 */
package com.alnolix.rba_sdk;

/** Result codes. RESULT_SUCCESS is 0. */
public enum ERROR_ID {
    RESULT_SUCCESS,
    RESULT_ERROR,
    RESULT_ERROR_ALREADY_CONNECTED,
    RESULT_ERROR_BUFFER_SIZE,
    RESULT_ERROR_FILE_OPERATION,
    RESULT_ERROR_INVALID_RESPONSE,
    RESULT_ERROR_IO_COMMUNICATION,
    RESULT_ERROR_JVM,
    RESULT_ERROR_MEMORY,
    RESULT_ERROR_NOT_AVAILABLE,
    RESULT_ERROR_NOT_CONNECTED,
    RESULT_ERROR_NOT_INITIALIZED,
    RESULT_ERROR_NOT_PAIRED,
    RESULT_ERROR_PARAMETER,
    RESULT_ERROR_PARAMETER_LEN,
    RESULT_ERROR_TERMINAL_LOCKED,
    RESULT_ERROR_TIMEOUT,
    RESULT_ERROR_UNSUPPORTED;

    /** The integer code of an id: its position in this enum. */
    public static int toInteger(ERROR_ID x) {
        return x.ordinal();
    }

    public static ERROR_ID fromInteger(int i) throws Exception {
        ERROR_ID[] all = values();
        if (i < 0 || i >= all.length) {
            throw new Exception("unknown ERROR_ID " + i);
        }
        return all[i];
    }
}
