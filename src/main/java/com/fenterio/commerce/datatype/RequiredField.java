package com.fenterio.commerce.datatype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a builder field that must be set before build(). The builders read it by reflection and
 * report errorMessageWhenMissing for each such field left empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RequiredField {
    String errorMessageWhenMissing();
}
