/*
 * Lists the states in which a device's configuration can be reported.
 */
package com.fenterio.terminal.ingenico.models;

/**
 * Device configuration state
 */
public enum ConfigurationState {
    UNKNOWN,
    OUT_OF_DATE,
    UP_TO_DATE,
    UPDATE_SHORT,
    UPDATE_LONG,
    UPDATE_KEY,
    UPDATE_FIRMWARE_NOT_ACTIVATED;
}
