/*
 * Holds the data for a mac value calculation, a flag telling whether that data is already encoded,
 * and optionally a key index and session key.
 */
package com.fenterio.terminal.ingenico.dto;

import java.util.Arrays;

public class IngenicoMacValueCalculationRequest {
    /**
     * These keep -1 and null when the two-argument constructor is used.
     */
    protected int macKeyIndex = -1;
    protected String sessionKey = null;
    protected byte[] macData;

    protected final boolean dataPreEncoded;

    public IngenicoMacValueCalculationRequest(int macKeyIndex, String sessionKey, byte[] macData, boolean isDataPreEncoded) {
        this.macKeyIndex = macKeyIndex;
        this.sessionKey = sessionKey;
        this.macData = macData;
        this.dataPreEncoded = isDataPreEncoded;
    }

    public IngenicoMacValueCalculationRequest(byte[] macData, boolean isDataPreEncoded) {
        this.macData = macData;
        this.dataPreEncoded = isDataPreEncoded;
    }

    public int getMacKeyIndex() {
        return macKeyIndex;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public byte[] getMacData() {
        return this.macData;
    }

    /**
     * The constructor keeps the caller's array rather than a copy, so this zeroes that array in
     * place, and any later getMacData returns the zeroed bytes.
     */
    public void cleanupMacDataInMemory() {
        if (this.macData != null) {
            Arrays.fill(macData, (byte)0x00);
        }
    }

    public boolean isDataPreEncoded() {
        return this.dataPreEncoded;
    }
}
