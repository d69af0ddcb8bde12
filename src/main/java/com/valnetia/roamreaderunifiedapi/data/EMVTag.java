/*
 * Pairs a Parameter with a flag saying whether a command needs it. Equality and hash use only the
 * parameter, so a set keeps one tag per parameter regardless of the flag.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

/**
 * A data object a reader command accepts, and whether the command needs it.
 */
public class EMVTag {

    private final Parameter param;
    private final boolean mandatory;

    public EMVTag(Parameter param, boolean mandatory) {
        this.param = param;
        this.mandatory = mandatory;
    }

    public Parameter getParam() {
        return param;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public boolean equals(Object o) {
        // Parameter is an enum, so the identity test is exact. A mandatory tag and an optional tag
        // for the same parameter are equal.
        return o instanceof EMVTag && ((EMVTag) o).param == param;
    }

    @Override
    public int hashCode() {
        return param == null ? 0 : param.hashCode();
    }
}
