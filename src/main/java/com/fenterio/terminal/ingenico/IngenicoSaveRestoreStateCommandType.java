/*
 * Maps one-letter save and restore state command codes to constants and back. It uses a static map
 * filled from every constant's code.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoSaveRestoreStateCommandType {
  //@formatter:off
    UNSET            (null),
    UNKNOWN            (""),
    
    CLEAR              ("C"),    
    SAVE               ("S"),
    RESTORE            ("R");    
    //@formatter:on

    private static final Map<String, IngenicoSaveRestoreStateCommandType> byCode = new HashMap<>();
    
    static {
        for (IngenicoSaveRestoreStateCommandType type : EnumSet.allOf(IngenicoSaveRestoreStateCommandType.class)) {
            byCode.put(type.getId(), type);
        }
    }

    private String code;

    IngenicoSaveRestoreStateCommandType(String id) {
    		this.code = id;
    }
    
    public String getId() {
        return this.code;
    }
    
    /**
     * A null id returns UNSET, because UNSET's code is null and HashMap accepts a null key. Any
     * other id without a match, such as "X", returns UNKNOWN.
     */
    public static IngenicoSaveRestoreStateCommandType getCommandTypeById(String id) {
        if (byCode.containsKey(id)) {
            return byCode.get(id);
        }
        return UNKNOWN;
    }
    
}
