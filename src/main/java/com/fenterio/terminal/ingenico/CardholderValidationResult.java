/*
 * Maps a two-digit hex result code for cardholder verification to a named result. Unmatched codes
 * give UNKNOWN, which is kept separate from the listed code RESULT_UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.util.HexDataUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CardholderValidationResult {

    UNKNOWN (""),

    RESULT_UNKNOWN ("00"),
    RESULT_FAILED ("01"),
    RESULT_SUCCESSFUL("02");

    private static final Map<String, CardholderValidationResult> resultsByCode = new HashMap<String, CardholderValidationResult>();

    static {
        for (CardholderValidationResult rule : EnumSet.allOf(CardholderValidationResult.class)) {
            resultsByCode.put(rule.getId(), rule);
        }
    }

    private String code;

    private CardholderValidationResult(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Requires an exact string match. "02" gives RESULT_SUCCESSFUL, while "2" or "03" gives
     * UNKNOWN. Callers must pad to two digits.
     */
    public static CardholderValidationResult getCardholderValidationResultByHexString(String resultByteInHexString) {
        if (resultsByCode.containsKey(resultByteInHexString))
            return resultsByCode.get(resultByteInHexString);
        else
            return UNKNOWN;
    }

    /**
     * Formats the byte with HexDataUtil and looks it up. A match needs that helper to produce the
     * two-digit form.
     */
    public static CardholderValidationResult getCardholderValidationResultByByte(byte resultByte) {
        return getCardholderValidationResultByHexString(HexDataUtil.byteArrayToHexString(new byte[]{resultByte}));
    }
}
