package com.fenterio.commerce;

/**
 * One named fact about the runtime, such as a system property. The value may be null.
 */
public class ECLRuntimeInfo {
    private final String name;
    private final String value;

    public ECLRuntimeInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
