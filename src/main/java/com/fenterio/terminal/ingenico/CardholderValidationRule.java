/*
 * Maps a two-digit hex condition code to the rule that decides when a verification method applies,
 * such as only for cash or cashback. Unmatched codes give UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.util.HexDataUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CardholderValidationRule {

    UNKNOWN (""),

    APPLY_WITH_NO_RESTRICTION ("00"),
    APPLY_TO_TXN_WITH_CASH_OR_CASHBACK ("01"),
    APPLY_TO_TXN_WITH_NO_CASH_AND_NO_CASHBACK ("02"),
    APPLY_ALWAYS_IF_SUPPORTED_BY_TERMINAL ("03"),
    APPLY_TO_TXN_WITH_CASH ("04"),
    APPLY_TO_TXN_WITH_CASHBACK ("05");

    /**
     * Filled once when the class loads, keyed by each constant's code string.
     */
    private static final Map<String, CardholderValidationRule> rulesByCode = new HashMap<String, CardholderValidationRule>();

    static {
        for (CardholderValidationRule rule : EnumSet.allOf(CardholderValidationRule.class)) {
            rulesByCode.put(rule.getId(), rule);
        }
    }

    private String code;

    private CardholderValidationRule(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Requires an exact string match with no numeric parsing. "05" gives
     * APPLY_TO_TXN_WITH_CASHBACK, while "5" or "06" gives UNKNOWN.
     */
    public static CardholderValidationRule getCardholderValidationRuleByHexString(String ruleByteInHexString) {
        if (rulesByCode.containsKey(ruleByteInHexString))
            return rulesByCode.get(ruleByteInHexString);
        else
            return UNKNOWN;
    }

    /**
     * Formats the byte with HexDataUtil, so the lookup succeeds only if that helper yields the
     * two-digit form.
     */
    public static CardholderValidationRule getCardholderValidationRuleByByte(byte ruleByte) {
        return getCardholderValidationRuleByHexString(HexDataUtil.byteArrayToHexString(new byte[]{ruleByte}));
    }
}
