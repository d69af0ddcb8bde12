/*
 * Where a card's data came from: swipe, chip, tap or typed entry.
 */
package com.fenterio.terminal.roam;

public enum RuaCardReadSource {
    MAGSTRIPE,
    EMV_CONTACT,
    CONTACTLESS,
    MANUAL_ENTRY
}
