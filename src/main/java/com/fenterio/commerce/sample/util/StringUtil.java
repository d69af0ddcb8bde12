/*
 * Reports whether an Editable holds text: false for null or empty.
 */
package com.fenterio.commerce.sample.util;

import android.text.Editable;

public class StringUtil {
    public static boolean isValueSet(final  Editable value) {

        return value != null && !value.toString().isEmpty();
    }
}
