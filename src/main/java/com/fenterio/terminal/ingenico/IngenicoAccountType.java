/*
 * Maps a terminal account type code to CHECKING or SAVINGS. A null code resolves to UNSET and any
 * other unlisted code to UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoAccountType {

    /**
     * The null id is stored as a HashMap key, so getAccountTypeById(null) returns UNSET rather
     * than UNKNOWN.
     */
    UNSET (null),
    UNKNOWN (""),
    CHECKING ("0"),
    SAVINGS ("1");

    private String id;

    private static final Map<String, IngenicoAccountType> accountTypesById = new HashMap<String, IngenicoAccountType>();

    static {
        for (IngenicoAccountType type : EnumSet.allOf(IngenicoAccountType.class)) {
            accountTypesById.put(type.getId(), type);
        }
    }

    IngenicoAccountType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Requires an exact string match. "0" gives CHECKING, and "2" or "00" gives UNKNOWN.
     */
    public static IngenicoAccountType getAccountTypeById(String id) {
        if (accountTypesById.containsKey(id))
            return accountTypesById.get(id);
        else
            return UNKNOWN;
    }
}
