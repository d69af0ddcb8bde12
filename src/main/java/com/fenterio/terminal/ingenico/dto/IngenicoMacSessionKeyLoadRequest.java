/*
 * Carries one session key string, fixed at construction.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoMacSessionKeyLoadRequest {
    private final String sessionKey;

    public IngenicoMacSessionKeyLoadRequest(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }
}
