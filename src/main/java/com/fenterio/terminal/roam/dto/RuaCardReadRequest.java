package com.fenterio.terminal.roam.dto;

/**
 * A card read outside a transaction: which interfaces may be used.
 */
public class RuaCardReadRequest {

    private boolean magstripeEnabled;

    public void enableMagstripe(boolean enable) {
        magstripeEnabled = enable;
    }

    public boolean isMagstripeEnabled() {
        return magstripeEnabled;
    }
}
