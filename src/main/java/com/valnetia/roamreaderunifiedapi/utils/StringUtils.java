package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Text helpers for values read from the reader.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Drops every character outside printable ASCII (0x20-0x7E); null stays null.
     */
    public static String replaceNonASCIICharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[^\\x20-\\x7E]", "");
    }
}
