/*
 * Extends the calculation request with the mac value to compare against. The key index, session
 * key, data and encoding flag are passed to the parent constructor.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoMacValueVerificationRequest extends IngenicoMacValueCalculationRequest{
    private final String originalMacValue;

    public IngenicoMacValueVerificationRequest(int macKeyIndex, String sessionKey, byte[] macData, boolean isDataPreEncoded, String originalMacValue) {
        super(macKeyIndex, sessionKey, macData, isDataPreEncoded);
        this.originalMacValue = originalMacValue;
    }

    public String getOriginalMacValue() {
        return originalMacValue;
    }
}
