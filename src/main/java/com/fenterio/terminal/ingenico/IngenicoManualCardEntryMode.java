package com.fenterio.terminal.ingenico;

/**
 * What the device asks for besides the PAN on manual card entry.
 */
public enum IngenicoManualCardEntryMode {
    NONE_REQUIRED,
    EXP_DATE_REQUIRED,
    CVV_REQUIRED,
    EXP_DATE_AND_CVV_REQUIRED
}
