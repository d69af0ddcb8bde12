/*
 * Gathers a request's fields whose names start with "ssl_" by reflection, walking from the
 * request's runtime class up through each superclass, and keeps every non-null value with its wire
 * name in parallel lists that a subclass's toBytes turns into bytes. Values of type
 * ECCSensitiveData also have their names recorded in sensitiveNames.
 */
package com.fenterio.commerce;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
* Base class for binary encoding for message requests
*/
abstract class RequestFieldCollector {
    static final String sslPrefix = "ssl_";
    public List<String> sensitiveNames = new ArrayList<String>();
    public List<String> names = new ArrayList<String>();
    public List<Object> values = new ArrayList<Object>();
    public long currencyFactor;

    public RequestFieldCollector(ConvergeBaseRequest request, long currencyFactor) {
        this.currencyFactor = currencyFactor;
        Class<?> c = request.getClass();

        // The do-while visits the runtime class first and then each superclass until getSuperclass
        // returns null, so inherited fields are collected too.
        do {
            Field fields[] = c.getDeclaredFields();

            for (Field field: fields) {
                if (field.getName().startsWith(sslPrefix)) {
                    String name = getFieldName(field);
                    try {
                        Object value = field.get(request);
                        addField(name, value);
                    } catch (IllegalAccessException e) {
                        // A field that reflection refuses to read is skipped silently, so it is
                        // simply absent from the lists.
                        continue;
                    }
                }
            }
            c = c.getSuperclass();
        } while (c != null);
    }

    // This is overridden by subclasses in how the bytes are defined
    public abstract byte[] toBytes();

    // Handle common fields in base class
    protected void addField(String name, Object value) {
        if (value != null) {
            // Inserting at index 0 keeps names and values aligned by index and reverses the visit
            // order, so fields of base classes, visited last, end up first.
            values.add(0, value);
            names.add(0, name);
            if (value instanceof ECCSensitiveData) {
                sensitiveNames.add(0, name);
            }
        }
    }

    private String getFieldName( Field field ) {
        RequestParameter fieldNameAnnotation = field.getAnnotation( RequestParameter.class );
        // A RequestParameter annotation with a name overrides the Java field name as the name
        // stored in names.
        if( fieldNameAnnotation != null && fieldNameAnnotation.name() != null ) {
            return fieldNameAnnotation.name();
        }
        return field.getName();
    }
}
