package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

/**
 * Opens a USB reader in user mode (TLV framing, where it takes reader commands) whatever mode it
 * was last left in; used to query a reader whose model isn't known yet.
 */
public class USBForcedUserModeConnectionBehavior extends USBTLVConnectionBehavior {
}
