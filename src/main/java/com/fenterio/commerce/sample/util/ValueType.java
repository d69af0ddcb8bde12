/*
 * Defines two value kinds, CURRENCY and PERCENTAGE, with no behaviour.
 */
package com.fenterio.commerce.sample.util;

public enum ValueType {
    CURRENCY,
    PERCENTAGE,
}
