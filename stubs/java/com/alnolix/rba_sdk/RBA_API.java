/*
 * Stand-in for the vendor RBA SDK's RBA_API class (the real one ships with the native RBA SDK and
 * is not available here). The project uses it only as the holder of these two enums; all device
 * I/O goes through RbaOperation's natives.
 */
package com.alnolix.rba_sdk;

public class RBA_API {

    /** Log levels, mapped to -1..4 by RbaIdUtil.LogLevel. */
    public enum LOG_LEVEL {
        LTL_NONE,
        LTL_ERROR,
        LTL_WARNING,
        LTL_INFO,
        LTL_TRACE,
        LTL_DEBUG
    }

    /**
     * Link state as the native side reports it: 0 disconnected, 1 connected, 2 connecting (the
     * wrapper shows any state other than the first two as connecting).
     */
    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTED,
        CONNECTING;

        public static ConnectionStatus fromInteger(int i) throws Exception {
            ConnectionStatus[] all = values();
            if (i < 0 || i >= all.length) {
                throw new Exception("unknown ConnectionStatus " + i);
            }
            return all[i];
        }
    }
}
