/*
 * Resolves the signature request status code from the terminal into an enum constant. The static
 * block indexes all five constants by code, so each lookup is a single map access.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Current Transaction Signature Request Status. Indicates the status of the signature request
 */
public enum IngenicoEmvSignatureRequestStatus {

    UNKNOWN("-1"),
    NO_SIGNATURE_REQUEST_DETECTED("-"), // 0x2D
    SIGNATURE_REQUEST_STARTED("S"), // 0x53
    SIGNATURE_REQUEST_COMPLETED("E"), // 0x45
    PAPER_SIGNATURE_REQUESTED("R"); // 0x52

    /**
     * Filled once during class initialization and only read afterwards.
     */
    private static final Map<String, IngenicoEmvSignatureRequestStatus> byId = new HashMap<>();

    static {
        for (IngenicoEmvSignatureRequestStatus signatureRequestStatus : EnumSet.allOf(IngenicoEmvSignatureRequestStatus.class)) {
            byId.put(signatureRequestStatus.getId(), signatureRequestStatus);
        }
    }

    private String code;

    IngenicoEmvSignatureRequestStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Returns UNKNOWN for any absent key, so an unexpected code such as "X" is absorbed rather
     * than rejected; "E" resolves to SIGNATURE_REQUEST_COMPLETED.
     */
    public static IngenicoEmvSignatureRequestStatus getStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
