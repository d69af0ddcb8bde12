package com.fenterio.terminal.roam.models;

public enum UpdateType {
    /** The reader firmware. */
    FIRMWARE,
    /** The configuration this project loads into the reader (AIDs, data object lists). */
    FENTERIO,
    BOTH
}
