/*
 * Stand-in for the reader vendor's remote key injection library (com.landicorp.rkmssrc), which
 * can't be had. Remote key injection loads keys from the vendor's key management server into the
 * reader; that server and its protocol aren't available, so no key is ever injected: a job ends
 * with result 0x01 (failed) when the reader is open and 0x02 when it isn't.
 */
package com.landicorp.rkmssrc;

import com.landicorp.emv.comm.api.CommunicationManagerBase;

public class RKMSInjection {

    static final byte RESULT_FAILED = 0x01;
    static final byte RESULT_NOT_CONNECTED = 0x02;

    public Byte InjectionJob(CommunicationManagerBase manager, String vendor, Object options) {
        if (manager == null || !manager.isConnected()) {
            return RESULT_NOT_CONNECTED;
        }
        return RESULT_FAILED;
    }
}
