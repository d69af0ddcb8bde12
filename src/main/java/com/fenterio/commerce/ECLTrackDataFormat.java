package com.fenterio.commerce;

/**
 * Format of the (encrypted) track data a card reader delivered.
 */
public enum ECLTrackDataFormat {
    UNSPECIFIED,
    INGENICO_RBA_TRACK_GENERIC,
    ROAM_EMV,
    ROAM_MSD,
    ROAM_MSD_CONTACTLESS
}
