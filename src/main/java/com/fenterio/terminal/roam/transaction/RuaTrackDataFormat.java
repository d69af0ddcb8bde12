package com.fenterio.terminal.roam.transaction;

/**
 * The layout of the encrypted card data the reader returned.
 */
public enum RuaTrackDataFormat {
    EMV,
    MSD,
    MSD_CONTACTLESS,
    UNKNOWN
}
