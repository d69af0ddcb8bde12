/*
 * Maps multi-letter response code strings such as "ARRT" or "CDIVN" to constants of this enum.
 * Unlike the status enums beside it, it has no UNKNOWN constant, its getter is private and used
 * only by the static block, and getFromCode returns null for an unmatched code.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoEmvErrorResponseCode {
	APPLICATION_BLOCKED("APBLK"),
	AUTH_REQUEST_SENT_FAILED("ARSF"),
	AUTH_RESPONSE_TIMEOUT("ARRT"),
	CONFIRMATION_RESPONSE_FAILED("CRSF"),
	TRANSACTION_CANCELLED("CAN"),
	CARD_DATA_INVALID("CDIV"),
	CARD_DATA_INVALID_NO_FALLBACK("CDIVN"),
	CARD_APPLICATION_EXPIRED("CEXP"),
	CARD_APPLICATION_BLOCKED("CABLK"),
	TRACK_2_CONSISTENCY_CHECK("T2CF"),
	FATAL_ERROR("FATAL"),
	USER_INTERFACE_TIMEOUT("UITMO"),
	CARD_REMOVED_PREMATURELY("CRPRE"),
	CARD_NOT_SUPPORTED("CNSUP"),
	TRANSACTION_PREPARATION_SENT_FAILED("TPSF");

    private String responseCode;
    private static final Map<String, IngenicoEmvErrorResponseCode> valuesByCode;

    static {
    	EnumSet<IngenicoEmvErrorResponseCode> responseCodes = EnumSet.allOf(IngenicoEmvErrorResponseCode.class);
    	valuesByCode = new HashMap<String, IngenicoEmvErrorResponseCode>(responseCodes.size());
        for (IngenicoEmvErrorResponseCode status : responseCodes) {
        	valuesByCode.put(status.getResponseCode(), status);
        }
    }

    IngenicoEmvErrorResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    private String getResponseCode() {
        return responseCode;
    }

    /**
     * The whole string must match: "CDIV" gives CARD_DATA_INVALID and "CDIVN" gives
     * CARD_DATA_INVALID_NO_FALLBACK; callers must handle the null returned for anything else, null
     * included.
     */
    public static IngenicoEmvErrorResponseCode getFromCode(String code) {
    	return valuesByCode.get(code);
    }
}
