/*
 * Three charset choices for display text: EMVL1, EMVL2 and EMVL9.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum DisplayTextCharset {
    EMVL1, EMVL2, EMVL9
}
