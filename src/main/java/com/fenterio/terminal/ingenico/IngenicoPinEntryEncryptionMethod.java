/*
 * Resolves the PIN entry encryption method code, "0" or "1", into MASTER_SESSION or DUKPT through
 * a static map, with UNKNOWN for anything else.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * PIN entry encryption methods
 */
public enum IngenicoPinEntryEncryptionMethod {

    UNKNOWN("-1"),
    MASTER_SESSION("0"),
    DUKPT("1");

    private static final Map<String, IngenicoPinEntryEncryptionMethod> byId = new HashMap<>();

    static {
        for (IngenicoPinEntryEncryptionMethod method : EnumSet.allOf(IngenicoPinEntryEncryptionMethod.class)) {
            byId.put(method.getId(), method);
        }
    }

    private String code;

    IngenicoPinEntryEncryptionMethod(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Null and unlisted codes give UNKNOWN, and so does "-1". The result is the type
     * IngenicoPinData stores as its encryption method.
     */
    public static IngenicoPinEntryEncryptionMethod getMethodById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
