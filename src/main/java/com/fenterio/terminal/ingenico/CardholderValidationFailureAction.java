/*
 * Maps a numeric code to the action to take when cardholder verification fails. Any value not
 * listed resolves to UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CardholderValidationFailureAction {

    UNKNOWN (""),
    FAIL_CVM ("0"),
    APPLY_NEXT_METHOD ("1");

    /**
     * Filled once when the class loads, keyed by each constant's code string.
     */
    private static final Map<String, CardholderValidationFailureAction> actionsByCode = new HashMap<String, CardholderValidationFailureAction>();

    static {
        for (CardholderValidationFailureAction failureAction : EnumSet.allOf(CardholderValidationFailureAction.class)) {
            actionsByCode.put(failureAction.getId(), failureAction);
        }
    }

    private String code;

    private CardholderValidationFailureAction(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Converts the int to its decimal string and looks that up. An input of 0 gives FAIL_CVM and 1
     * gives APPLY_NEXT_METHOD. Any other value, such as 2 or -1, gives UNKNOWN.
     */
    public static CardholderValidationFailureAction getCardholderValidationMethodByBitValue(int bitValue) {
        String intString = Integer.toString(bitValue);
        if (actionsByCode.containsKey(intString))
            return actionsByCode.get(intString);
        else
            return UNKNOWN;
    }
}
