/*
 * Immutable request holding one PIN session key string, fixed at construction with no validation.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoPinSessionKeyLoadRequest {
    private final String sessionKey;

    public IngenicoPinSessionKeyLoadRequest(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
