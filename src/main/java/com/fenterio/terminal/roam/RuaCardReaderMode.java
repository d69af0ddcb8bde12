/*
 * Card interfaces a read may use; CHIP_CONTACTLESS combines the two.
 */
package com.fenterio.terminal.roam;

public enum RuaCardReaderMode {
    MSR,
    CHIP,
    CONTACTLESS,
    CHIP_CONTACTLESS,
    MANUAL_ENTRY
}
