/*
 * The value formats a Parameter declares for its tag's data.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ValueFormat {
    BINARY, NUMERIC, COMPRESSED_NUMERIC, ALPHABETIC, ALPHANUMERIC, ALPHANUMERIC_SPECIALCHARACTERS
}
