/*
 * Immutable request pairing a MAC session key with a PIN session key, both fixed at construction;
 * either may be null, because the constructor checks neither.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoSessionKeysLoadRequest {
    private final String macSessionKey;
    private final String pinSessionKey;

    public IngenicoSessionKeysLoadRequest(String macSessionKey, String pinSessionKey) {
        this.macSessionKey = macSessionKey;
        this.pinSessionKey = pinSessionKey;
    }

    public String getMacSessionKey() {
        return macSessionKey;
    }

    public String getPinSessionKey() {
        return pinSessionKey;
    }
}
