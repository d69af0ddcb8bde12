/*
 * Maps a decimal string id reported by the terminal to a named card data encryption scheme.
 * Lookups use a map built once when the class loads, and unlisted ids give UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoCardDataEncryptionType {

    /**
     * UNKNOWN also holds the real key "-1". An input of "-1" and any unlisted id both return
     * UNKNOWN.
     */
    UNKNOWN ("-1"),
    NONE ("0"),
    MAGTEK ("1"),
    ONGUARD ("2"),
    EPS ("3"),
    VOLTAGE_TEP1 ("4"),
    VOLTAGE_TEP2 ("5"),
    VOLTAGE_TEP3 ("6"),
    MONETRA_CARDSHIELD ("7"),
    MERCURY ("8"),
    RSA_OAEP ("9"),
    TRANSARMOR ("10"),
    GENERIC_TDES_DUKPT ("11"),
    S1 ("12");

    private String id;

    private static final Map<String, IngenicoCardDataEncryptionType> typesById = new HashMap<String, IngenicoCardDataEncryptionType>();

    static {
        for (IngenicoCardDataEncryptionType type : EnumSet.allOf(IngenicoCardDataEncryptionType.class)) {
            typesById.put(type.getId(), type);
        }
    }

    IngenicoCardDataEncryptionType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Requires an exact string match with no numeric parsing. "11" gives GENERIC_TDES_DUKPT, while
     * "011" or " 11" gives UNKNOWN.
     */
    public static IngenicoCardDataEncryptionType getEncryptionTypeById(String id) {
        if (typesById.containsKey(id))
            return typesById.get(id);
        else
            return UNKNOWN;
    }
}
