/*
 * Interprets the status field of a Write File response by mapping its numeric-text code to an enum
 * constant, using a lookup table filled once from every constant.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains constants for the status field of the Write File response
 */
public enum IngenicoFileWriteStatus {

    UNKNOWN("-1"),
    SUCCESS("0"),
    OUT_OF_ORDER_MESSAGE("1"),
    FILE_IO_ERROR("2"),
    DATA_ERROR("3"),
    ERROR_UNPACKING_FILE("8"),
    ABORT_CURRENT_FILE("9"),
    STARTING_SINGLE_RECORD_FILE_WRITE("15"),
    STARTING_MULTI_RECORD_FILE_WRITE("16"),
    DATA_BLOCK_WRITTEN("17");

    private static final Map<String, IngenicoFileWriteStatus> byId = new HashMap<>();

    static {
        for (IngenicoFileWriteStatus fileWriteStatus : EnumSet.allOf(IngenicoFileWriteStatus.class)) {
            byId.put(fileWriteStatus.getId(), fileWriteStatus);
        }
    }

    private String code;

    IngenicoFileWriteStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * Codes are compared as strings, not numbers, so "15" gives STARTING_SINGLE_RECORD_FILE_WRITE
     * but "015" or " 15" gives UNKNOWN. Null and unlisted codes such as "4" also give UNKNOWN.
     */
    public static IngenicoFileWriteStatus getFileWriteStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
