package com.fenterio.terminal.roam;

import java.util.HashSet;
import java.util.Set;

/**
 * The ways a card may be presented in one transaction.
 */
public class CardReaderModes {

    private final Set<RuaCardReaderMode> modes;

    public CardReaderModes(Set<RuaCardReaderMode> modes) {
        this.modes = new HashSet<RuaCardReaderMode>(modes);
    }

    public boolean isIncluded(RuaCardReaderMode mode) {
        return modes.contains(mode);
    }

    public boolean isEmpty() {
        return modes.isEmpty();
    }
}
