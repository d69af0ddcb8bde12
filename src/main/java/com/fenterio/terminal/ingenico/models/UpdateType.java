package com.fenterio.terminal.ingenico.models;

/**
 * Device update type
 */
public enum UpdateType {
    /**
     * The declaration order sets ordinal() and compareTo, so reordering the constants changes
     * those results.
     */
    FIRMWARE, FENTERIO, CUSTOM;
}
