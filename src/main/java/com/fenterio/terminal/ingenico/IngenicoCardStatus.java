/*
 * Converts the card-presence code returned by the device into INSERTED, REMOVED, PROBLEM or
 * UNKNOWN through a map filled once when the enum loads.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoCardStatus {
    UNKNOWN(""),
    INSERTED("I"),
    REMOVED("R"),
    PROBLEM("P");

    // Static map used to generate the enumerated value
    // based on the return code from the device
    private final static Map<String, IngenicoCardStatus> statusByCode = new HashMap<String, IngenicoCardStatus>();
    static {
        for (IngenicoCardStatus cardInsertedStatus : EnumSet.allOf(IngenicoCardStatus.class))
        {
            statusByCode.put(cardInsertedStatus.getCode(), cardInsertedStatus);
        }
    }


    private String statusCode;


    IngenicoCardStatus(String code) {
        this.statusCode = code;
    }

    public String getCode() {
        return statusCode;
    }

    /**
     * A code that is not in the map, null included, gives UNKNOWN, so callers never receive null.
     */
    public static IngenicoCardStatus getStatusById(String id) {
        IngenicoCardStatus value = statusByCode.get(id);
        if (value == null) {
            value = UNKNOWN;
        }
        return value;
    }





}
