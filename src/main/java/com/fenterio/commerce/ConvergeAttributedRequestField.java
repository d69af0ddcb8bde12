/*
 * Pairs a field name and value with a map of string attributes, built either from a whole map or
 * from a single key and value.
 */
package com.fenterio.commerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a named request field that carries attributes along with its value.
 */
public class ConvergeAttributedRequestField {
    private String name;
    private Map<String, String> attributes;
    private Object value;

    public ConvergeAttributedRequestField(String name, Map<String, String> attributes, Object value) {
        this.name = name;
        // Copies the map, so later changes to the caller's map do not reach this field; a null map
        // makes the HashMap copy constructor throw NullPointerException.
        this.attributes = new HashMap<String, String>(attributes);
        this.value = value;
    }


    public ConvergeAttributedRequestField(String name, String attributeKey, String attributeValue, Object value) {
        this.name = name;
        this.attributes = new HashMap<String, String>();
        this.attributes.put(attributeKey, attributeValue);
        this.value = value;
    }


    public String getName() {
        return name;
    }


    public Map<String, String> getAttributes() {
        // Returns the internal map itself, so a caller's changes alter this field.
        return attributes;
    }


    public Object getValue() {
        return value;
    }

}
