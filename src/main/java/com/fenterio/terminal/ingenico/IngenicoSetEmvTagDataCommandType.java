/*
 * Maps the one-letter command codes for setting EMV tag data to constants. The reverse direction
 * uses a static map built from every constant's code, while getId gives the letter for a constant.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoSetEmvTagDataCommandType {
  //@formatter:off
    UNSET                            (null),
    UNKNOWN                            (""),
    
    TAG_DATA_ONLY                      ("T"),    
    RESUME_AND_SKIP_BUILTIN_SCREEN     ("J"),
    RESUME_AND_RUN_BUILTIN_SCREEN      ("R"),
    CLEAR_SUSPEND_LIST_AND_RESUME      ("G"), 
    CANCEL_TRANSACTION                 ("C"), 
    REQUEST_AAC_FOR_TRANSACTION        ("A");
    //@formatter:on

    private static final Map<String, IngenicoSetEmvTagDataCommandType> byCode = new HashMap<>();
    
    static {
        for (IngenicoSetEmvTagDataCommandType type : EnumSet.allOf(IngenicoSetEmvTagDataCommandType.class)) {
            byCode.put(type.getId(), type);
        }
    }

    private String code;

    IngenicoSetEmvTagDataCommandType(String id) {
    		this.code = id;
    }
    
    public String getId() {
        return this.code;
    }
    
    /**
     * Lookup is exact and case-sensitive, so "t" returns UNKNOWN rather than TAG_DATA_ONLY. A null
     * id returns UNSET, because its null code is a key in the HashMap.
     */
    public static IngenicoSetEmvTagDataCommandType getCommandTypeById(String id) {
        if (byCode.containsKey(id)) {
            return byCode.get(id);
        }
        return UNKNOWN;
    }
    
}
