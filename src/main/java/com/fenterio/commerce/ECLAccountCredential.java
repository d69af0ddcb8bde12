/*
 * Holds named sensitive attributes, copied from the given map when constructed, and returns null
 * for a name that is not present.
 */
package com.fenterio.commerce;

import java.util.HashMap;
import java.util.Map;

public class ECLAccountCredential {
    private final HashMap<String, ECCSensitiveData> attributes = new HashMap<>();

    public ECLAccountCredential(Map<String, ECCSensitiveData> attributes) {
        this.attributes.putAll(attributes);
    }

    public ECCSensitiveData getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }
}
